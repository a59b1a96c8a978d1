/*
 * Robolectric tests of the GameProxy entry points a game calls: the floating message banner,
 * logout from the member center, role creation, back-key handling and the dispatch of permission
 * results. Each test starts the SDK through SdkTest.start and collects fired notifications with
 * SdkTest.record, then asserts how many each list gathered.
 */
package com.fenranix.lib.provision;

import static com.fenranix.lib.provision.SdkTest.find;
import static com.fenranix.lib.provision.SdkTest.page;
import static com.fenranix.lib.provision.SdkTest.record;
import static com.fenranix.lib.provision.SdkTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.provision.account.ui.AccountSelectView;
import com.fenranix.lib.provision.account.ui.MainMenuPage;
import com.fenranix.lib.provision.account.ui.MessageBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameProxyTest {
	@Test
	public void floatingMessageSlidesInThenGoes() {
		Activity game = SdkTest.start(null);
		ViewGroup content = game.findViewById(android.R.id.content);
		// Child count before the banner appears, so its later removal can be checked by count.
		int layers = content.getChildCount();
		GameProxy.showFloatingMessage("hello");
		MessageBanner banner = find(content, MessageBanner.class, false).get(0);
		assertEquals("hello", find(banner, TextView.class, false).get(0).getText().toString());
		SdkTest.settle();
		// A top margin of 0 after settling means the banner has slid fully into place.
		assertEquals(0, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).topMargin);
		// After three seconds of main-looper time the banner is gone and the content has its
		// original children again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(layers, content.getChildCount());
	}

	@Test
	public void logoutFromMemberCenterClosesItAsLogout() {
		Activity game = SdkTest.start(null);
		SdkTest.user("out1");
		DbHelper db = DbHelper.getInstance(game);
		// Auto-login and password saving are both on, so the asserts below show that logout turns
		// off only auto-login.
		db.saveSetup(true, true);
		List<String> out = record("afterLogout"), center = record("afterCloseMemberCenter"), closed = record("afterCloseSDK");
		GameProxy.openMemberCenter("s1");
		page(MainMenuPage.class, 6);
		// The results show that this tap on the main menu is logout: afterLogout and afterCloseSDK
		// fire once each, and afterCloseMemberCenter never fires.
		tap(1);
		SdkTest.settle();
		assertEquals(1, out.size());
		assertEquals(0, center.size());
		assertEquals(1, closed.size());
		assertNull(Session.getUserId());
		assertFalse(db.isAutoLogin());
		assertTrue(db.getSavePassword());
		assertEquals("您已經登出，請重新登入", find(find(game.findViewById(android.R.id.content), MessageBanner.class, false).get(0), TextView.class, false).get(0).getText().toString());
		// Logging out of a Facebook session also clears the current Facebook access token.
		AccessToken.setCurrentAccessToken(new AccessToken("token", "fb-1"));
		Session.login("fb1", Session.UserType.FACEBOOK_USER, "{}");
		GameProxy.logout();
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void createGameRoleReportsServerAnswer() {
		SdkTest.start(null);
		SdkTest.user("role1");
		List<String> made = record("afterRoleCreateSuccess"), failed = record("afterRoleCreateFailed");
		// These are the notifications GamePlay fires from the status of the role-creation answer;
		// role1 is expected to succeed and an empty name to fail.
		GameProxy.createGameRole("role1");
		SdkTest.await(() -> !made.isEmpty());
		GameProxy.createGameRole("");
		SdkTest.await(() -> !failed.isEmpty());
		// Still 1, so the failed call fired no success.
		assertEquals(1, made.size());
	}

	@Test
	public void backKeyPopsNestedPageThenClosesMemberCenter() {
		Activity game = SdkTest.start(null);
		SdkTest.user("back1");
		List<String> center = record("afterCloseMemberCenter"), closed = record("afterCloseSDK");
		GameProxy.openMemberCenterAct(game, "s1");
		Activity act = Robolectric.buildActivity(MemberCenterAct.class, shadowOf(game).getNextStartedActivity()).setup().get();
		page(MainMenuPage.class, 6);
		tap(2);
		page(AccountSelectView.class, 5);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Keys other than back are not handled and return false.
		assertFalse(GameProxy.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, back));
		// The first back press pops AccountSelectView and leaves MainMenuPage on top.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(BaseMethod.peek() instanceof MainMenuPage);
		assertTrue(GameProxy.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // a press within 300 ms is ignored, not left to the activity
		SdkTest.settle();
		// After the pause, back on the main menu closes the member center: each close notification
		// fires once and the activity finishes.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		SdkTest.settle();
		assertEquals(1, center.size());
		assertEquals(1, closed.size());
		assertTrue(act.isFinishing());
		// With nothing open, back is left to the game.
		assertFalse(GameProxy.onKeyDown(KeyEvent.KEYCODE_BACK, back));
	}

	@Test
	public void permissionResultsFireTheirRequestsGrantOrReject() {
		SdkTest.start(null);
		String[] grants = {ProvisionApi.landingPermission, ProvisionApi.loginAccountPermission, ProvisionApi.loginAccountCallbackPermission,
				ProvisionApi.loginFacebookPermission, ProvisionApi.loginGuestPermission, ProvisionApi.regbindRegisterPermission, ProvisionApi.regbindBindPermission};
		String[] rejects = {ProvisionApi.landingReject, ProvisionApi.loginAccountReject, ProvisionApi.loginAccountCallbackReject,
				ProvisionApi.loginFacebookReject, ProvisionApi.loginGuestReject, ProvisionApi.regbindRegisterReject, ProvisionApi.regbindBindReject};
		int[] codes = {ProvisionApi.codeLanding, ProvisionApi.codeLoginAccount, ProvisionApi.codeLoginAccountCallback, ProvisionApi.codeLoginFacebook,
				ProvisionApi.codeLoginGuest, ProvisionApi.codeRegbindRegister, ProvisionApi.codeRegbindBind};
		for (int i = 0; i < codes.length; i++) {
			List<String> granted = record(grants[i]), rejected = record(rejects[i]);
			// Permissions are null here; a grant, a deny and an empty result array must give one
			// grant and two rejects, so an empty answer counts as a refusal.
			GameProxy.onRequestPermissionsResult(codes[i], null, new int[] {PackageManager.PERMISSION_GRANTED});
			GameProxy.onRequestPermissionsResult(codes[i], null, new int[] {PackageManager.PERMISSION_DENIED});
			GameProxy.onRequestPermissionsResult(codes[i], null, new int[0]);
			assertEquals(grants[i], 1, granted.size());
			assertEquals(rejects[i], 2, rejected.size());
		}
	}
}
