/*
 * Robolectric tests of the bind-account page. They cover a guest binding from the member-center
 * prompt, a page removed before the server answers, and the phone-state permission round trip on
 * submit. submit fills the three fields and taps by position counted from the end of the clickable
 * list, so its taps land on the consents and the bind button however many clickable views come
 * before them.
 */
package com.fenranix.lib.provision.bind;

import static com.fenranix.lib.provision.SdkTest.alert;
import static com.fenranix.lib.provision.SdkTest.find;
import static com.fenranix.lib.provision.SdkTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.BindingAct;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.SdkTest;
import com.fenranix.lib.provision.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindAccountViewTest {
	/** Fills the form, ticks both consents if asked, taps the bind button; returns the latest alert. */
	static String submit(String account, String password, String confirm, boolean consent) {
		// Unlike the member-center forms, the account, password and confirmation fields here start
		// at index 0.
		List<EditText> fields = find(BaseMethod.peek(), EditText.class, false);
		fields.get(0).setText(account);
		fields.get(1).setText(password);
		fields.get(2).setText(confirm);
		// n is counted once before tapping. The two consents sit at n-5 and n-3 and the bind
		// button is last; each consent tap toggles its tick.
		int n = find(BaseMethod.peek(), View.class, true).size();
		if (consent) {
			tap(n - 5);
			tap(n - 3);
		}
		tap(n - 1);
		return alert();
	}

	@Test
	public void guestBindsFromMemberCenterPrompt() {
		Activity game = SdkTest.start(null);
		List<String> guest = SdkTest.record("afterLoginGuest"), bound = SdkTest.record("afterAccountBind"),
				cancelled = SdkTest.record("afterCancelMemberCenterBindAccount");
		GameProxy.openLogin();
		// Index 3 on the login panel logs in as a guest, which afterLoginGuest confirms.
		tap(3);
		SdkTest.await(() -> !guest.isEmpty());
		GameProxy.close();
		SdkTest.settle();
		GameProxy.openMemberCenter("s1");
		// The positive button on the bind prompt starts BindingAct, which the test builds from the
		// intent the game activity recorded.
		SdkTest.answer(AlertDialog.BUTTON_POSITIVE);
		Activity act = Robolectric.buildActivity(BindingAct.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// Missing consents and a mismatched confirmation are both refused locally, before any
		// request.
		assertEquals("請勾選會員服務條款及個人資料同意書", submit("bound1", "pw1234", "pw1234", false));
		assertEquals("請再次確認密碼", submit("bound1", "pw1234", "pw9999", true));
		submit("bound1", "pw1234", "pw1234", false); // the ticks stay from the try before
		SdkTest.await(Session::isIcanUser);
		SdkTest.settle();
		assertEquals(1, bound.size());
		assertEquals("bound1", Session.getUserId());
		// Closing after a successful bind still fires the cancel callback once and finishes the
		// activity.
		tap(0);
		SdkTest.settle();
		assertEquals(1, cancelled.size());
		assertTrue(act.isFinishing());
	}

	@Test
	public void detachedPageIgnoresLaterBindAnswer() {
		SdkTest.start(null);
		SdkTest.user("late1");
		List<String> answer = SdkTest.record("api_sdkuser_regbind_bind");
		GameProxy.openBind();
		View page = BaseMethod.peek();
		page.clearAnimation(); // its slide-in over, so the removal detaches it at once
		((ViewGroup) page.getParent()).removeView(page);
		submit("late1", "pw1234", "pw1234", true);
		SdkTest.await(() -> !answer.isEmpty());
		// late1 already exists, so the server refuses the bind, yet the detached page shows no
		// such alert.
		assertNotEquals("此帳號已被使用", alert());
	}

	@Test
	public void openBindAsksPermissionAndShowsServerRefusal() {
		Activity game = SdkTest.start(null);
		SdkTest.user("taken1");
		List<String> cancelled = SdkTest.record("afterCancelMemberCenterBindAccount"), closed = SdkTest.record("afterCloseSDK");
		assertTrue(GameProxy.openBind());
		// A second openBind returns false while the first bind page is open.
		assertFalse(GameProxy.openBind());
		shadowOf(game.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		submit("taken1", "pw1234", "pw1234", true);
		// With the phone-state permission denied, submit requests it under codeRegbindBind instead
		// of sending the bind.
		assertEquals(ProvisionApi.codeRegbindBind, shadowOf(game).getLastRequestedPermission().requestCode);
		GameProxy.onRequestPermissionsResult(ProvisionApi.codeRegbindBind, null, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("未授權讀取手機資訊，無法進行登入", alert());
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The granted result sends the bind, which the server refuses because taken1 is
		// registered.
		GameProxy.onRequestPermissionsResult(ProvisionApi.codeRegbindBind, null, new int[] {PackageManager.PERMISSION_GRANTED});
		SdkTest.await(() -> "此帳號已被使用".equals(alert()));
		tap(0);
		SdkTest.settle();
		// Closing after the refusal fires afterCloseSDK but not the cancel callback.
		assertEquals(0, cancelled.size());
		assertEquals(1, closed.size());
	}
}
