/*
 * Robolectric tests of the landing activity and its LoginPanel: SDK start-up, moving between
 * pages, guest, Facebook and saved-account logins, and a refused then granted READ_PHONE_STATE,
 * fed through the activity's onRequestPermissionsResult.
 */
package com.fenranix.lib.provision;

import static com.fenranix.lib.provision.SdkTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.provision.bind.LoginPanel;
import com.fenranix.lib.provision.bind.LoginView;
import com.fenranix.lib.provision.bind.PageView;
import com.fenranix.lib.provision.bind.RegisterView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LandingActTest {
	/**
	 * The one permission every login route checks.
	 */
	static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

	static LandingAct landing(Activity game) {
		GameProxy.openLandingAct(game);
		// Builds the activity from the intent that openLandingAct started, taken through setup to
		// a resumed state.
		return Robolectric.buildActivity(LandingAct.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/** Registers the account on the server ("secret1") and leaves the session logged out. */
	static void account(Activity game, String name, boolean autoLogin, String savedPassword) {
		// user signs the name in; the next line signs out again, leaving only the saved account
		// and setup for the panel's autoLogin to read.
		user(name);
		Session.login(null, Session.UserType.NOT_LOGIN, null);
		DbHelper.getInstance(game).saveSetup(autoLogin, true);
		DbHelper.getInstance(game).saveAccount(name, savedPassword);
	}

	@Test
	public void startSdk() throws Exception {
		OnCreateExtra extra = new OnCreateExtra();
		// A non-default payment channel, so the assert shows the option is stored.
		extra.setPaymentChannel(OnCreateExtra.PaymentChannel.PROVIDER_FETNET);
		start(extra);
		assertEquals(GAME_ID, Session.getGameId());
		assertEquals(GAME_KEY, Session.getGameKey());
		assertEquals(Arrays.asList("gem60"), Session.getProductIds());
		assertEquals(OnCreateExtra.PaymentChannel.PROVIDER_FETNET, Session.getPaymentChannel());
		assertTrue(FacebookSdk.isInitialized());
		assertTrue(GameProxy.openLogin());
		// A new game activity starting the SDK closes the pages left open.
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		// Null optional arguments are accepted here; afterwards the login page is built on the new
		// activity's context.
		GameProxy.onCreate(next, GAME_ID, GAME_KEY, null, null, null);
		idle();
		assertNull(BaseMethod.peek());
		assertTrue(GameProxy.openLogin());
		assertSame(next, ((PageView) BaseMethod.peek()).getContext());
	}

	@Test
	public void landingActShowsPanelAndFinishesOnClose() {
		LandingAct act = landing(start(null));
		assertTrue(BaseMethod.peek() instanceof LoginPanel);
		// Index 1 is the account-login button and 2 is register, in the order buildButtons adds
		// them; tap(0) on LoginView returns to the panel.
		tap(1);
		assertTrue(BaseMethod.peek() instanceof LoginView);
		tap(0);
		tap(2);
		assertTrue(BaseMethod.peek() instanceof RegisterView);
		tap(1);
		assertNull(BaseMethod.peek());
		assertTrue(act.isFinishing());
	}

	@Test
	public void guestLogin() throws Exception {
		Activity game = start(null);
		List<String> guests = record("afterLoginGuest");
		landing(game);
		tap(3);
		await(() -> !guests.isEmpty());
		JSONObject answer = new JSONObject(guests.get(0));
		assertFalse(answer.getString("session").isEmpty());
		assertTrue(Session.isGuest());
		assertEquals(answer.getJSONObject("info").getString("account"), Session.getUserId());
		// The token is the whole raw answer that the notification carried.
		assertEquals(guests.get(0), Session.getToken());
	}

	@Test
	public void facebookLogsInOnlyWithToken() {
		Activity game = start(null);
		List<String> logins = record("afterLoginFacebook");
		landing(game);
		AccessToken.setCurrentAccessToken(null);
		// With no current Facebook access token the tap logs nobody in; once a token is set, the
		// same tap leads to a Facebook session.
		tap(4);
		assertTrue(logins.isEmpty());
		assertNull(Session.getUserId());
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-landing"));
		tap(4);
		await(() -> !logins.isEmpty());
		assertTrue(Session.isFacebookUser());
		assertEquals(logins.get(0), Session.getToken());
	}

	@Test
	public void savedAutoLoginAccountLogsInWithoutTap() {
		Activity game = start(null);
		account(game, "lp_auto", true, "secret1");
		List<String> logins = record("afterLoginAccount");
		landing(game);
		// There is no tap: the constructor starts the login because auto-login is ticked and both
		// the name and the password are saved.
		await(() -> !logins.isEmpty());
		assertTrue(Session.isIcanUser());
		assertEquals("lp_auto", Session.getUserId());
	}

	@Test
	public void autoLoginNeedsTickAndRightPassword() {
		Activity game = start(null);
		account(game, "lp_noauto", false, "secret1");
		List<String> logins = record("afterLoginAccount");
		landing(game);
		// Auto-login is off, so autoLogin returned before locking the panel.
		assertFalse(((PageView) BaseMethod.peek()).active);
		GameProxy.closeAsLogout();
		idle();
		DbHelper.getInstance(game).saveSetup(true, true);
		DbHelper.getInstance(game).saveAccount("lp_noauto", "wrong");
		// Now auto-login is ticked, with a wrong password and the permission denied, so the
		// constructor asks for the permission instead of calling autoLogin.
		shadowOf(game.getApplication()).denyPermissions(PHONE);
		LandingAct act = landing(game);
		PageView panel = (PageView) BaseMethod.peek();
		assertFalse(panel.active);
		shadowOf(game.getApplication()).grantPermissions(PHONE);
		// The landing grant reruns autoLogin, which locks the panel until the server's answer
		// unlocks it.
		act.onRequestPermissionsResult(ProvisionApi.codeLanding, PHONE, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(panel.active);
		await(() -> !panel.active);
		// The wrong password gives no login and no session, leaves the same panel on top and shows
		// no alert.
		assertTrue(logins.isEmpty());
		assertNull(Session.getUserId());
		assertSame(panel, BaseMethod.peek());
		assertNull(alert());
	}

	@Test
	public void refusedPermissionAlertsAndGrantedGuestLogsIn() {
		Activity game = start(null);
		shadowOf(game.getApplication()).denyPermissions(PHONE);
		ShadowTelephonyManager phone = shadowOf(game.getSystemService(TelephonyManager.class));
		phone.setReadPhoneStatePermission(false);
		assertFalse(BaseMethod.getUdid().isEmpty()); // without the device id, not a SecurityException
		phone.setReadPhoneStatePermission(true);
		List<String> guests = record("afterLoginGuest");
		LandingAct act = landing(game);
		// The constructor's landing check made the request under codeLanding.
		assertEquals(ProvisionApi.codeLanding, shadowOf(act).getLastRequestedPermission().requestCode);
		act.onRequestPermissionsResult(ProvisionApi.codeLanding, PHONE, new int[] {PackageManager.PERMISSION_DENIED});
		// A refusal fires landingReject, and the panel's shared handler shows this alert.
		assertEquals("未授權讀取手機資訊，無法進行登入", alert());
		tap(3);
		// Still without the permission, the guest button asks again under its own code; granting
		// it sends the guest login.
		assertEquals(ProvisionApi.codeLoginGuest, shadowOf(act).getLastRequestedPermission().requestCode);
		shadowOf(game.getApplication()).grantPermissions(PHONE);
		act.onRequestPermissionsResult(ProvisionApi.codeLoginGuest, PHONE, new int[] {PackageManager.PERMISSION_GRANTED});
		await(() -> !guests.isEmpty());
		assertTrue(Session.isGuest());
	}
}
