/*
 * Robolectric tests of the login and register views reached from the login panel. Each test starts
 * a fresh SDK, opens the panel, taps a button index, fills fields with type (which starts at field
 * 0), taps controls by index and waits for recorded callbacks or alerts. account registers a user
 * and then logs the session out, so the views start from a logged-out state. The tests cover
 * success paths, local and server refusals, stored tick settings, the phone-state permission round
 * trip and the terms pages.
 */
package com.fenranix.lib.provision.bind;

import static com.fenranix.lib.provision.SdkTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.account.ui.MessageBanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** LoginView and RegisterView, opened from the login panel (buttons 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {
	/**
	 * PW is used for accounts made through the register view; account() makes accounts whose
	 * password is "secret1".
	 */
	static final String PW = "secret99", REFUSED = "未授權讀取手機資訊，無法進行登入";

	static void open(int button) {
		GameProxy.openLogin();
		tap(button);
	}

	static void type(String... texts) {
		List<EditText> fields = find(BaseMethod.peek(), EditText.class, false);
		for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
	}

	/** A registered account ("secret1") with the session logged out. */
	static void account(String name) {
		user(name);
		Session.login(null, Session.UserType.NOT_LOGIN, null);
	}

	static String url() {
		// The URL is trimmed before comparison.
		return shadowOf(find(BaseMethod.peek(), WebView.class, false).get(0)).getLastLoadedUrl().trim();
	}

	@Test
	public void registerViewRegisters() throws Exception {
		start(null);
		List<String> done = record("afterRegister");
		open(2);
		type("rv_new", PW, PW);
		// On the register view, indexes 2 and 4 are the two consent ticks and index 6 submits.
		tap(2);
		tap(4);
		tap(6);
		await(() -> !done.isEmpty());
		// The afterRegister payload is JSON holding the account under info.
		assertEquals("rv_new", new JSONObject(done.get(0)).getJSONObject("info").getString("account"));
		assertTrue(Session.isIcanUser());
		assertEquals("rv_new", Session.getUserId());
	}

	@Test
	public void loginViewLogsInWithAccountRegisterViewMade() {
		Activity game = start(null);
		List<String> done = record("afterRegister"), logins = record("afterLoginAccount");
		open(2);
		type("lv_user", PW, PW);
		tap(2);
		tap(4);
		tap(6);
		await(() -> !done.isEmpty());
		// Tap 0 and then panel button 1 reach the login view, where index 4 submits.
		tap(0);
		tap(1);
		type("lv_user", PW);
		tap(4);
		await(() -> !logins.isEmpty());
		// The afterLoginAccount payload equals the session token.
		assertEquals(logins.get(0), Session.getToken());
		assertTrue(Session.isIcanUser());
		assertEquals("lv_user", DbHelper.getInstance(game).getAccountName());
		// After login, a welcome banner holding the account name is added to the game's content
		// view.
		MessageBanner banner = find(game.findViewById(android.R.id.content), MessageBanner.class, false).get(0);
		assertEquals("歡迎你！lv_user！", find(banner, TextView.class, false).get(0).getText().toString());
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsServerMessage() {
		start(null);
		account("lv_wrong");
		open(1);
		// Empty fields are refused locally; a wrong password is refused by the server, and the
		// session stays logged out.
		tap(4);
		assertEquals("請輸入帳號及密碼", alert());
		type("lv_wrong", "not-it");
		tap(4);
		await(() -> "帳號或密碼錯誤".equals(alert()));
		assertNull(Session.getUserId());
	}

	@Test
	public void ticksAreStoredOnLogin() {
		Activity game = start(null);
		account("lv_ticks");
		List<String> logins = record("afterLoginAccount");
		open(1);
		type("lv_ticks", "secret1");
		// Index 3 ticks auto-login and index 2 toggles remember-password.
		tap(3);
		tap(2); // remember password stays ticked while auto-login is
		tap(4);
		await(() -> logins.size() == 1);
		DbHelper db = DbHelper.getInstance(game);
		assertTrue(db.isAutoLogin());
		assertEquals("secret1", db.getAccountPassword());
		// Logging out clears auto-login but keeps the saved account and password.
		GameProxy.logout();
		idle();
		assertFalse(db.isAutoLogin());
		open(1); // the saved account and password are filled in
		// Unticking remember-password before the second login stores false, clears the saved
		// password and keeps the account name.
		tap(2);
		tap(4);
		await(() -> logins.size() == 2);
		assertEquals(Boolean.FALSE, db.getSavePassword());
		assertEquals("", db.getAccountPassword());
		assertEquals("lv_ticks", db.getAccountName());
	}

	@Test
	public void refusedPermissionAlertsAndGrantLogsIn() {
		Activity game = start(null);
		account("lv_perm");
		String[] phone = {Manifest.permission.READ_PHONE_STATE};
		shadowOf(game.getApplication()).denyPermissions(phone);
		List<String> logins = record("afterLoginAccount");
		open(1);
		type("lv_perm", "secret1");
		tap(4);
		// With the permission denied, the submit tap requests it under codeLoginAccount instead of
		// logging in.
		assertEquals(ProvisionApi.codeLoginAccount, shadowOf(game).getLastRequestedPermission().requestCode);
		GameProxy.onRequestPermissionsResult(ProvisionApi.codeLoginAccount, phone, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(REFUSED, alert());
		// After the denial the page's active flag is false; the later granted result completes the
		// login.
		assertFalse(((PageView) BaseMethod.peek()).active);
		tap(4);
		shadowOf(game.getApplication()).grantPermissions(phone);
		GameProxy.onRequestPermissionsResult(ProvisionApi.codeLoginAccount, phone, new int[] {PackageManager.PERMISSION_GRANTED});
		await(() -> !logins.isEmpty());
		assertEquals("lv_perm", Session.getUserId());
	}

	@Test
	public void registerRefusals() {
		start(null);
		account("rv_taken");
		open(2);
		type("rv_taken", PW, PW);
		tap(2);
		// Missing consents are refused first, then a mismatched confirmation, both locally; only
		// then does the server refuse the taken name.
		tap(6);
		assertEquals("請勾選會員服務條款及個人資料同意書", alert());
		tap(4);
		type("rv_taken", PW, "secret98");
		tap(6);
		assertEquals("請再次確認密碼", alert());
		type("rv_taken", PW, PW);
		tap(6);
		await(() -> "此帳號已被使用".equals(alert()));
		assertNull(Session.getUserId());
	}

	@Test
	public void termsPagesOpen() {
		start(null);
		open(2);
		View register = BaseMethod.peek();
		// Indexes 3 and 5 open the terms and privacy pages in a WebPageView; tap 0 returns to the
		// same register view instance.
		tap(3);
		assertTrue(BaseMethod.peek() instanceof WebPageView);
		assertEquals("http://www.provider.example/services#tab1", url());
		tap(0);
		assertSame(register, BaseMethod.peek());
		tap(5);
		assertEquals("http://www.provider.example/privacy", url());
	}
}
