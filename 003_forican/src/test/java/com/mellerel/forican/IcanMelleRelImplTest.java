/*
 * Robolectric tests drive the plug-in singleton as a game would and check three outputs: the
 * reports collected in Host.results (such as "callPayResult -10204"), the activities it starts on
 * the game, and what Session and PluginTools.loginParams hold afterwards. setUp starts a game
 * activity, runs init on it and fills a GameData with login data whose userType is "0", account p1
 * and server s1, which the pay and page tests read. SDK events are simulated with
 * BaseMethod.fireNotification, and each test asserts the report or page that event must produce.
 */
package com.mellerel.forican;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvano.su.platform.utils.PluginTools;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.BindingAct;
import com.fenranix.lib.provision.LandingAct;
import com.fenranix.lib.provision.MemberCenterAct;
import com.fenranix.lib.provision.PaymentAct;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.account.ui.MessageBanner;
import com.mellerel.framework.data.GameData;
import com.mellerel.framework.data.SdkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IcanMelleRelImplTest {
	private Activity game;
	private IcanMelleRelImpl plugin;
	private final GameData data = new GameData();

	@Before
	public void setUp() {
		game = Host.start();
		plugin = IcanMelleRelImpl.getInstance();
		plugin.init(game);
		data.setLoginData("{\"userType\":\"0\"}");
		data.setAccountId("p1");
		data.setServerId("s1");
	}

	/**
	 * getNextStartedActivity takes the intent off Robolectric's queue and gives null when nothing
	 * was started, so a call with no new page throws here.
	 */
	private String started() {
		Intent intent = shadowOf(game).getNextStartedActivity();
		return intent.getComponent().getClassName();
	}

	/**
	 * subList returns a view of the last n entries, not a copy; an n larger than the list size
	 * throws IndexOutOfBoundsException.
	 */
	private List<String> tail(int n) {
		return Host.results.subList(Host.results.size() - n, Host.results.size());
	}

	@Test
	public void initStartsSdkFromConfigAndMapsNotifications() throws Exception {
		// Compares the whole list, so init in setUp must have reported exactly these two results
		// and nothing else.
		assertEquals(Arrays.asList("callPlatformInitResult 1", "callCheckVersionResult 1 102"), Host.results);
		assertEquals("2001", Session.getGameId());
		assertEquals("key-2001", Session.getGameKey());
		assertEquals(Arrays.asList("a", "b"), Session.getProductIds());
		assertTrue(Session.isShowGooglePlay());
		// Each fired name must give one report, checked in firing order: purchase 1, failed
		// -10204, cancelled -10206, logout 1 109.
		for (String name : new String[] {"afterPurchase", "afterFailedPurchase", "afterCancelPurchase", "afterLogout"})
			BaseMethod.fireNotification(name, null);
		assertEquals(Arrays.asList("callPayResult 1", "callPayResult -10204", "callPayResult -10206", "callLogoutResult 1 109"), tail(4));
		// Each login notification's JSON payload must reach PluginTools.loginVerify unchanged and
		// in firing order.
		for (String name : new String[] {"afterLoginAccount", "afterLoginFacebook", "afterRegister", "afterLoginGuest"})
			BaseMethod.fireNotification(name, "{\"session\":\"" + name + "\"}");
		assertEquals("[{\"session\":\"afterLoginAccount\"}, {\"session\":\"afterLoginFacebook\"}, {\"session\":\"afterRegister\"}, {\"session\":\"afterLoginGuest\"}]",
				PluginTools.loginParams.toString());
	}

	@Test
	public void configRules() {
		// getMapByName hands back the stored map itself, so this put is seen by the second init;
		// with ISSHOW "yes" Google Play must end up hidden.
		SdkConfig.getInstance().getMapByName(Constants.JARNAME).put(Constants.ISSHOW, "yes");
		plugin.init(game);
		assertFalse(Session.isShowGooglePlay());
		// A payload that is not JSON must not reach loginVerify.
		BaseMethod.fireNotification("afterLoginAccount", "not json");
		assertTrue(PluginTools.loginParams.isEmpty());
	}

	@Test
	public void callsOpenSdkPagesAndReport() {
		plugin.loginMode2(data);
		Host.next(game, LandingAct.class).finish();
		plugin.logout(data);
		assertEquals("callLogoutResult 1 109", tail(1).get(0));
		assertEquals("logout banner on the game", 1, Host.find(game.findViewById(android.R.id.content), MessageBanner.class, new ArrayList<>()).size());
		// The expected extra "a-1" is the PluginTools order id: product "a", "-", then the counter
		// raised from 0 to 1 by this first order.
		plugin.pay(1, "a", "n", "d", "30", "30", "gem", "cb", 0, data);
		Intent pay = shadowOf(game).getNextStartedActivity();
		assertEquals(PaymentAct.class.getName(), pay.getComponent().getClassName());
		assertEquals(Arrays.asList("p1", "a", "s1", "a-1"), Arrays.asList(pay.getStringExtra("account"), pay.getStringExtra("productId"),
				pay.getStringExtra("serverId"), pay.getStringExtra("extra")));
		// The member center must take its server id from "opSid" in the game data ("op9"), not
		// from the GameData server s1.
		data.setData("opSid", "op9");
		plugin.enterPlatformCenter(data);
		Intent center = shadowOf(game).getNextStartedActivity();
		assertEquals(MemberCenterAct.class.getName(), center.getComponent().getClassName());
		assertEquals("op9", center.getStringExtra("serverId"));
		// Request 10001 with result code 0 and no data must be reported as -10206, the same code
		// as a cancelled purchase.
		plugin.onActivityResult(10001, 0, null, data);
		assertEquals("callPayResult -10206", tail(1).get(0));
		// Recording starts before onCreatRole so an early notification is not missed; the answer
		// may come later, hence the wait.
		List<String> roles = Host.record("afterRoleCreateSuccess");
		plugin.onCreatRole(data);
		Host.await(() -> !roles.isEmpty());
	}

	@Test
	public void payGoesToBindingOnlyForGuestsAndReportsBadLoginData() {
		// A guest login must make isGuest true; the next pays then show that userType "1" goes
		// straight to payment and userType "0" goes to binding with -10204.
		BaseMethod.fireNotification("afterLoginGuest", "{\"session\":\"g\"}");
		assertTrue(plugin.isGuest());
		data.setLoginData("{\"userType\":\"1\"}");
		plugin.pay(1, "a", "n", "d", "30", "30", "gem", "cb", 0, data);
		assertEquals(PaymentAct.class.getName(), started());
		data.setLoginData("{\"userType\":\"0\"}");
		plugin.pay(1, "a", "n", "d", "30", "30", "gem", "cb", 0, data);
		assertEquals(BindingAct.class.getName(), started());
		assertEquals("callPayResult -10204", tail(1).get(0));
		BaseMethod.fireNotification("afterAccountBind", null);
		assertFalse(plugin.isGuest());
		// Login data with no userType must give -10202 and no page.
		data.setLoginData("{}");
		plugin.pay(1, "a", "n", "d", "30", "30", "gem", "cb", 0, data);
		assertEquals("callPayResult -10202", tail(1).get(0));
	}

	@Test
	public void exitClosesAnOpenPageWith104Else105() {
		// With no SDK page open, exit must report 105.
		plugin.exit(data);
		assertEquals("callExitGameResult 105", tail(1).get(0));
		plugin.loginMode2(data);
		LandingAct landing = Host.next(game, LandingAct.class);
		plugin.exit(data);
		// The 104 is checked only after idling, so it may be posted rather than reported inside
		// exit; afterwards no SDK page may be left on top.
		Host.idle();
		assertEquals("callExitGameResult 104", tail(1).get(0));
		assertTrue(landing.isFinishing());
		assertNull(BaseMethod.peek());
	}
}
