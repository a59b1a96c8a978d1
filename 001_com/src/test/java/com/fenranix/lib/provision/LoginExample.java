/*
 * A narrated walk-through that prints each step: a game activity starts the SDK and opens the
 * login, the player allows READ_PHONE_STATE, fills in the register page, goes back and logs in
 * with the new account. Every notification the game listens for is appended to seen, and the waits
 * count those entries.
 */
package com.fenranix.lib.provision;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.account.ui.MessageBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.ProvisionServer;

/** A game activity starts the SDK and opens its login; a player registers an account, then logs in with it. */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
	/**
	 * Static, so names from every GameActivity in the run share one list; await(n) counts all of
	 * them.
	 */
	static final List<String> seen = new ArrayList<>();

	/** The game's own activity: starts the SDK, listens for logins, hands permission answers on. */
	public static class GameActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The game id and key here are the ones passed to ProvisionServer.local in the test.
			GameProxy.onCreate(this, "1001", "game-key", "player@example.com", new ArrayList<>(Arrays.asList("gem60")), new OnCreateExtra());
			for (String name : new String[] {"afterRegister", "afterLoginAccount", "afterLoginGuest", "afterLoginFacebook", "afterCloseSDK"}) {
				// listenAlways keeps these receivers for the whole process; after any login the
				// game closes the SDK pages.
				BaseMethod.listenAlways(name, new ApiCallBack() {
					@Override
					public void run() {
						seen.add(name);
						System.out.println("game got " + name + ": " + getInfo().get("info"));
						if (name.startsWith("afterLogin")) GameProxy.close();
					}
				});
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// Forwarded so the SDK's grant and reject notifications fire.
			GameProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Test
	public void registerThenLogIn() {
		System.out.println("server stand-in at " + ProvisionServer.local("1001", "game-key").url());
		Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		GameProxy.openLogin();
		page();
		// The login page asked for the permission while opening; its request code is read back and
		// answered with a grant.
		int code = shadowOf(game).getLastRequestedPermission().requestCode;
		System.out.println("system asks for READ_PHONE_STATE (request " + code + "); the player allows it");
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		game.onRequestPermissionsResult(code, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});

		tap(2, "register");
		type("hero2024", "secret99", "secret99");
		tap(2, "terms of service tick");
		tap(4, "personal data consent tick");
		tap(6, "submit");
		// Waits for the first notification, expected from the registration.
		await(1);
		tap(0, "back");
		tap(1, "account login");
		type("hero2024", "secret99");
		tap(4, "login");
		// Two entries: the registration and then the account login, after which the listener
		// closes the SDK.
		await(2);
		for (MessageBanner banner : SdkTest.find(game.findViewById(android.R.id.content), MessageBanner.class, false))
			System.out.println("banner: " + SdkTest.find(banner, TextView.class, false).get(0).getText());
	}

	static void page() {
		System.out.println("page shown: " + (BaseMethod.peek() == null ? "none (the SDK closed)" : BaseMethod.peek().getClass().getSimpleName()));
	}

	static void tap(int index, String what) {
		System.out.println("player taps " + what);
		SdkTest.tap(index);
		page();
	}

	static void type(String... texts) {
		List<EditText> fields = SdkTest.find(BaseMethod.peek(), EditText.class, false);
		// Fills the top page's text fields in order; more texts than fields would throw.
		for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
		System.out.println("player types " + String.join(" / ", texts));
	}

	static void await(int count) {
		SdkTest.await(() -> seen.size() >= count);
	}
}
