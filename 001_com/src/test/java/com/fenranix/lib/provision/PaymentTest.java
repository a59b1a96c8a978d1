/*
 * Robolectric tests of PaymentAct as a game opens it: the method list and its web payment page,
 * the login and guest-bind checks, Google Play purchases with their stored transactions and server
 * verification, the carrier channel, and the dispatch of purchase activity results. Each test
 * signs in a fresh user, opens payment through GameProxy.openPaymentAct and drives it by tapping
 * views found by label. Outcomes are read from recorded notifications, alert texts and the
 * transaction rows kept in DbHelper.
 */
package com.fenranix.lib.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.a.a.a_2;
import android.a.a.d;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.TransactionInfo;
import com.fenranix.lib.billing.InAppBillingHelper;
import com.fenranix.lib.provision.bind.WebPageView;
import com.teltatro.friday.platform.HfPayRes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Every PaymentAct that pay builds; tearDown destroys each one after the test.
	 */
	private final List<ActivityController<PaymentAct>> opened = new ArrayList<>();
	private Activity game;

	@After
	public void tearDown() {
		d.setPurchasable(false);
		for (ActivityController<PaymentAct> c : opened) c.destroy();
	}

	/** A game started on the channel and a user registered on the server stand-in and signed in. */
	private String login(OnCreateExtra extra) {
		game = SdkTest.start(extra);
		// A random 8-character suffix gives each test a new user name on the server.
		String name = "payer" + UUID.randomUUID().toString().substring(0, 8);
		SdkTest.user(name);
		return name;
	}

	private static void playInstalled() {
		// Makes the Play billing service intent resolve, which the Google Play tests need.
		SdkTest.resolves(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), true);
	}

	/** As the plug-in opens it: role and item are the account, the sku, the server id and the order id. */
	private PaymentAct pay(String account) {
		return pay(account, "gem60");
	}

	private PaymentAct pay(String account, String sku) {
		GameProxy.openPaymentAct(game, account, account, sku, "s1", "order-1");
		ActivityController<PaymentAct> c = Robolectric.buildActivity(PaymentAct.class, shadowOf(game).getNextStartedActivity()).setup();
		opened.add(c);
		return c.get();
	}

	/** Waits for the top page's tappable view labelled so: by the text it shows or, for an image, by the drawable's name. */
	private static View tap(String label) {
		View[] hit = new View[1];
		SdkTest.await(() -> {
			for (View v : SdkTest.find(BaseMethod.peek(), View.class, true))
				if (label.equals(label(v))) hit[0] = v;
			return hit[0] != null;
		});
		return hit[0];
	}

	private static String label(View v) {
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			int id = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			// An image drawn from no resource id gets an empty label.
			return id == 0 ? "" : v.getResources().getResourceEntryName(id);
		}
		StringBuilder s = new StringBuilder();
		// Other views are labelled by the text of all the TextViews inside them, joined in order.
		for (TextView t : SdkTest.find(v, TextView.class, false)) s.append(t.getText());
		return s.toString();
	}

	private static List<String> items() {
		List<String> names = new ArrayList<>();
		// Only text entries count, so image buttons such as googleplay_btn are left out of the
		// method list.
		for (View v : SdkTest.find(BaseMethod.peek(), View.class, true)) if (!(v instanceof ImageView)) names.add(label(v));
		return names;
	}

	private static String alert() {
		SdkTest.idle();
		return SdkTest.alert();
	}

	private static List<TransactionInfo> stored() {
		return DbHelper.getInstance(BaseMethod.getContext()).getTransactions();
	}

	private static void closes(PaymentAct act) {
		SdkTest.settle();
		assertTrue(act.isFinishing());
	}

	@Test
	public void paymentListOpensServerMethodInWebPageWhoseCloseCancels() {
		String user = login(null);
		List<String> cancelled = SdkTest.record("afterCancelPurchase");
		PaymentAct act = pay(user);
		tap("信用卡");
		assertEquals(Arrays.asList("信用卡", "ATM 轉帳"), items());
		tap("googleplay_btn").performClick();
		// Play billing is not set to resolve in this test, so the Google Play button only alerts
		// the setup failure.
		assertEquals("Google Billing 初始異常，請檢查軟硬體環境是否支援或選擇其他付費方式。", alert());

		tap("信用卡").performClick();
		WebPageView page = (WebPageView) BaseMethod.peek();
		String url = shadowOf(SdkTest.find(page, WebView.class, false).get(0)).getLastLoadedUrl();
		// The card entry loads the server's payment page with method=card in the query; closing it
		// counts as a cancelled purchase and finishes the activity.
		assertTrue(url, url.startsWith(SdkTest.server.url() + "/payment/mobile/Pay/?") && url.contains("method=card"));
		tap("close_btn").performClick();
		SdkTest.idle();
		assertEquals(1, cancelled.size());
		closes(act);
	}

	@Test
	public void loggedOutUserGetsErrorAndGuestTheBindPrompt() {
		game = SdkTest.start(null);
		PaymentAct act = pay("nobody");
		// Nobody is signed in, so an alert appears whose positive button finishes the activity.
		assertEquals("請先登入", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SdkTest.idle();
		assertTrue(act.isFinishing());

		Session.login("guest1", Session.UserType.GUEST, "token");
		List<String> cancelled = SdkTest.record("afterCancelMemberCenterBindAccount");
		act = pay("guest1");
		assertEquals("請先進行帳號綁定", alert());
		// A guest is asked to bind first; the negative button fires the bind-cancel notification
		// and finishes the activity, and the positive one starts BindingAct.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		SdkTest.idle();
		assertEquals(1, cancelled.size());
		assertTrue(act.isFinishing());

		act = pay("guest1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SdkTest.idle();
		assertEquals(BindingAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void googlePlayPurchaseIsConsumedVerifiedAndClosesPayment() {
		String user = login(null);
		playInstalled();
		List<String> paid = SdkTest.record("afterPurchase");
		PaymentAct act = pay(user);
		View play = tap("googleplay_btn");
		// Clicks are made only once billing setup has started and the looper has settled.
		SdkTest.await(() -> InAppBillingHelper.setupStarted);
		SdkTest.settle();
		play.performClick();
		// The first purchase is refused: a failure alert appears and no progress dialog is left
		// showing.
		assertEquals("購買失敗，請稍後再試", alert());
		SdkTest.settle();
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse("progress hidden after a refused purchase", shown instanceof ProgressDialog && shown.isShowing());

		d.setPurchasable(true);
		play.performClick();
		// Right after the click one row is stored for gem60, holding a_2.a of the joined account,
		// role, server id, sku and order id; it is gone once afterPurchase has fired.
		List<TransactionInfo> rows = stored();
		assertEquals(1, rows.size());
		assertEquals("gem60", rows.get(0).getProductId());
		assertTrue(rows.get(0).getPurchaseData().contains(a_2.a((user + "|" + user + "|s1|gem60|order-1").getBytes())));
		SdkTest.await(() -> !paid.isEmpty());
		assertTrue(stored().isEmpty());
		closes(act);
	}

	@Test
	public void ownedPurchaseIsRestoredAfterSetup() {
		String user = login(null);
		playInstalled();
		d.setOwned("gem60", a_2.a((user + "|" + user + "|s1|gem60|order-9").getBytes()));
		List<String> paid = SdkTest.record("afterPurchase");
		PaymentAct act = pay(user);
		// A purchase already owned before the activity opens is verified after setup without any
		// tap, leaves no stored row and closes the activity.
		SdkTest.await(() -> !paid.isEmpty());
		assertTrue(stored().isEmpty());
		closes(act);
	}

	@Test
	public void rejectedVerificationKeepsStoredPurchaseAndFails() {
		String user = login(null);
		playInstalled();
		// The owned purchase names an account the server does not know, so verification ends in
		// afterFailedPurchase and an alert, and the row stays stored.
		d.setOwned("gem60", a_2.a("ghost|ghost|s1|gem60|order-9".getBytes()));
		List<String> failed = SdkTest.record("afterFailedPurchase");
		PaymentAct act = pay(user);
		SdkTest.await(() -> !failed.isEmpty());
		assertEquals("帳號不存在", alert());
		assertEquals(1, stored().size());
		assertEquals("gem60", stored().get(0).getProductId());
		closes(act);
	}

	@Test
	public void unreadableVerificationAnswerAlertsAndKeepsPurchase() {
		String user = login(null);
		playInstalled();
		d.setOwned("gem60", a_2.a((user + "|" + user + "|s1|gem60|order-9").getBytes()));
		// With the next verify answer made unreadable through failNext, an alert shows and the row
		// is kept.
		SdkTest.server.failNext("/mobile/sdkPayment/verify/");
		pay(user);
		SdkTest.await(() -> "無法正常運作，請稍後再試".equals(alert()));
		assertEquals(1, stored().size());
	}

	@Test
	public void carrierPaymentStartsPlatformAppOrBrowserAndItsResultCloses() {
		OnCreateExtra extra = new OnCreateExtra();
		extra.setPaymentChannel(OnCreateExtra.PaymentChannel.PROVIDER_FETNET);
		String user = login(extra);
		PaymentAct act = pay(user);
		View item = tap("遠傳電信");
		assertEquals(Arrays.asList("遠傳電信"), items());
		item.performClick();
		Intent browser = shadowOf(act).getNextStartedActivity();
		// Without the platform app installed, the item opens a browser VIEW intent on a fixed
		// address.
		assertEquals(Intent.ACTION_VIEW + " http://apps.platform.example/dl/", browser.getAction() + " " + browser.getDataString());

		SdkTest.resolves(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dragon.android.teltatro"), false);
		item.performClick();
		IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		// Once the app's launcher intent resolves, the same item starts the app for result with
		// request code 10001.
		assertEquals(10001, started.requestCode);
		Intent i = started.intent;
		assertEquals("com.teltatro.sdk.open", i.getAction());
		// Four extras give five parts, so cust_id is itself the account and server id joined by a
		// bar, for example user|s1.
		assertEquals("60 gems|60.0|gem60|" + user + "|s1", i.getStringExtra("product_name") + "|" + i.getDoubleExtra("product_price", -1) + "|"
				+ i.getStringExtra("product_id") + "|" + i.getStringExtra("cust_id"));

		List<String> paid = SdkTest.record("afterPurchase");
		// RESULT_OK with an order_result fires afterPurchase once and closes payment.
		shadowOf(act).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("order_result", new HfPayRes()));
		SdkTest.idle();
		assertEquals(1, paid.size());
		closes(act);

		pay(user, "gem99");
		// gem99 is not among the product ids the game started with, so opening it alerts that no
		// product information was found.
		SdkTest.await(() -> "無法取得商品資訊".equals(SdkTest.alert()));
	}

	@Test
	public void purchaseActivityResultsFireByResultCode() {
		game = SdkTest.start(null);
		List<String> paid = SdkTest.record("afterPurchase"), failed = SdkTest.record("afterFailedPurchase"),
				cancelled = SdkTest.record("afterCancelPurchase");
		// A 10001 result reports true, meaning GameProxy handled it.
		assertTrue(GameProxy.onActivityResult(game, 10001, Activity.RESULT_OK, new Intent()));
		GameProxy.onActivityResult(game, 10001, Activity.RESULT_OK, new Intent().putExtra("order_result", new HfPayRes()));
		GameProxy.onActivityResult(game, 10001, -10001, null);
		GameProxy.onActivityResult(game, 10001, Activity.RESULT_CANCELED, null);
		GameProxy.onActivityResult(game, 10002, Activity.RESULT_CANCELED, null);
		SdkTest.idle();
		// Across the five results under two request codes, exactly one of each notification fires.
		assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(paid.size(), failed.size(), cancelled.size()));
	}
}
