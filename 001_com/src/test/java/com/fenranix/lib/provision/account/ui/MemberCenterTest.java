/*
 * Robolectric tests that drive the member-center pages and the float window through the SDK's page
 * stack. Each test starts a fresh SDK on a game activity with SdkTest.start, and most then
 * register and log in an account and open the member center. From there the test taps
 * click-listening views on the top page (BaseMethod.peek) by their index in tree order. After each
 * step it waits with page or await until the expected page type shows the expected number of taps,
 * or until an alert or recorded callback arrives. Server answers come from other threads, so every
 * server-dependent check waits. The call helper sends ProvisionApi requests straight from the
 * test, to set up or check server state the UI does not show.
 */
package com.fenranix.lib.provision.account.ui;

import static com.fenranix.lib.provision.SdkTest.alert;
import static com.fenranix.lib.provision.SdkTest.find;
import static com.fenranix.lib.provision.SdkTest.page;
import static com.fenranix.lib.provision.SdkTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.MemberCenterAct;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.SdkTest;
import com.fenranix.lib.provision.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MemberCenterTest {
	/**
	 * The activity from the latest SdkTest.start; intents it started and the DbHelper context come
	 * from it.
	 */
	private Activity game;

	/** A registered account signed in, with the member center's menu built. */
	private void menu(String account) {
		game = SdkTest.start(null);
		SdkTest.user(account);
		GameProxy.openMemberCenter("s1");
		// A registered account's main menu has six taps; a Facebook user's has five, so the same
		// index can mean a different entry.
		page(MainMenuPage.class, 6);
	}

	private static List<EditText> fields() {
		// Every EditText in tree order, clickable or not, since taps is false.
		return find(BaseMethod.peek(), EditText.class, false);
	}

	private static void fill(String... texts) {
		// Texts go to fields from index 1, so texts[0] fills the second EditText;
		// fill("912345678") sets fields().get(1) only, and a second text would set
		// fields().get(2).
		for (int i = 0; i < texts.length; i++) fields().get(i + 1).setText(texts[i]);
	}

	/** Taps, then runs the looper until the alert shows the message (a new dialog). */
	private static void tapUntil(int index, String message) {
		// Without the reset, an earlier dialog with the same message would satisfy the wait at
		// once; after it alert() is null until a new dialog shows.
		ShadowAlertDialog.reset();
		tap(index);
		SdkTest.await(() -> message.equals(alert()));
	}

	/** The server's answer to a request made by the test itself. */
	private static String call(Consumer<ApiCallBack> request) {
		// A one-element array because the anonymous callback can only capture effectively final
		// locals; it stays null until the answer arrives, which await watches for.
		String[] answer = new String[1];
		request.accept(new ApiCallBack() {
			@Override
			public void run() {
				answer[0] = getInfo().get("info");
			}
		});
		SdkTest.await(() -> answer[0] != null);
		return answer[0];
	}

	private static void touch(View view, int action, float x, float y) {
		// Down and event times are 0 and coordinates are relative to the view; the idle runs
		// whatever the touch handler posted.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		SdkTest.idle();
	}

	private static List<Integer> margins(View view) {
		// The cast holds only while the view sits in a RelativeLayout; the left and top margins
		// are its on-screen position.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		return Arrays.asList(lp.leftMargin, lp.topMargin);
	}

	@Test
	public void floatWindowTapOpensMemberCenterAndSupportPage() throws Exception {
		game = SdkTest.start(null);
		SdkTest.user("center1");
		List<String> center = SdkTest.record("afterCloseMemberCenter"), closed = SdkTest.record("afterCloseSDK");
		GameProxy.showShortCut("s1");
		// A down and an up at the same point, with no move in between, count as a tap and start
		// MemberCenterAct from the game activity.
		touch(BaseMethod.floatView, MotionEvent.ACTION_DOWN, 5, 5);
		touch(BaseMethod.floatView, MotionEvent.ACTION_UP, 5, 5);
		// Robolectric does not launch started activities, so the test builds MemberCenterAct from
		// the intent the game activity recorded.
		Activity act = Robolectric.buildActivity(MemberCenterAct.class, shadowOf(game).getNextStartedActivity()).setup().get();
		page(MainMenuPage.class, 6);
		tap(5);
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser URL is answered by the test server, whose page names the account and the
		// server id s1.
		try (InputStream in = new URL(browser.getDataString()).openStream()) {
			assertEquals("<html><body>客服中心: center1 / s1</body></html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		tap(0);
		SdkTest.settle();
		// Closing with tap 0 fires afterCloseMemberCenter and afterCloseSDK once each and finishes
		// the activity.
		assertEquals(1, center.size());
		assertEquals(1, closed.size());
		assertTrue(act.isFinishing());
	}

	@Test
	public void memberCenterRefusesLoggedOutAndGuestAndHidesPasswordFromFacebook() {
		game = SdkTest.start(null);
		List<String> closeAct = SdkTest.record("closeActivity"), cancelled = SdkTest.record("afterCancelMemberCenterBindAccount");
		GameProxy.openMemberCenter("s1");
		// With nobody logged in, no page opens; pressing the positive button fires closeActivity
		// once.
		assertEquals("請先登入", alert());
		SdkTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, closeAct.size());
		Session.login("guest1", Session.UserType.GUEST, "{}");
		GameProxy.openMemberCenter("s1");
		// A guest gets a bind prompt instead. Pressing the negative button fires the cancel
		// callback and closeActivity a second time, and it leaves the page stack empty.
		assertEquals("請先進行帳號綁定", alert());
		SdkTest.answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, cancelled.size());
		assertEquals(2, closeAct.size());
		assertNull(BaseMethod.peek());
		Session.login("fb1", Session.UserType.FACEBOOK_USER, "{}");
		GameProxy.openMemberCenter("s1");
		// A Facebook user's menu has five taps, one fewer than a registered account's, and index 3
		// here reaches the payment records that index 4 reaches in the six-tap menu.
		page(MainMenuPage.class, 5);
		tap(3);
		assertTrue(BaseMethod.peek() instanceof PaymentRecordPage);
	}

	@Test
	public void phoneVerifiedBySmsCodeWithPickedCountry() {
		menu("phone1");
		tap(2);
		page(AccountSelectView.class, 5);
		tap(3);
		page(PhoneVerifyView.class, 6);
		// Index 3 opens the country picker dialog; item 1 is the entry the final server check sees
		// as country 852.
		tap(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		SdkTest.idle();
		fill("912345678");
		tapUntil(4, "請將簡訊收到的驗證碼輸入下方的欄位中");
		// lastCode is the code the server last sent; the number is filled again because fill
		// always starts at field 1.
		fill("912345678", SdkTest.server.lastCode());
		tap(5);
		page(AccountSelectView.class, 5);
		tap(3);
		// Once the phone is verified, index 3 on the account page leads to PhoneConfirmView with
		// the bound number shown.
		page(PhoneConfirmView.class, 5);
		assertEquals("912345678", fields().get(1).getText().toString());
		assertTrue(call(cb -> ProvisionApi.getValidationStatus("phone1", cb)).contains("{\"mobile\":\"912345678\",\"country\":\"852\"}"));
	}

	@Test
	public void phoneConfirmPageReverifiesThenUnbinds() {
		menu("phone2");
		// Binds the phone through the API directly, so the UI opens on the confirm page rather
		// than on the entry page.
		call(cb -> ProvisionApi.doValidation("phone2", "987654321", "886", false, null, cb));
		call(cb -> ProvisionApi.checkValidate("phone2", "987654321", "886", false, SdkTest.server.lastCode(), cb));
		tap(2);
		page(AccountSelectView.class, 5);
		tap(3);
		page(PhoneConfirmView.class, 5);
		// Index 4 re-verifies: PhoneVerifyView opens with five taps and the bound number already
		// filled in.
		tap(4);
		page(PhoneVerifyView.class, 5);
		assertEquals("987654321", fields().get(1).getText().toString());
		tapUntil(3, "請將簡訊收到的驗證碼輸入下方的欄位中");
		fields().get(2).setText(SdkTest.server.lastCode());
		tap(4);
		page(PhoneVerifyView.class, 6);
		tap(0);
		page(PhoneConfirmView.class, 5);
		// Index 3 on the confirm page goes through a second code check. It ends on the account
		// page, where index 3 again opens the six-tap entry page that an account without a bound
		// phone gets.
		tap(3);
		page(PhoneVerifyView.class, 5);
		tapUntil(3, "請將簡訊收到的驗證碼輸入下方的欄位中");
		fields().get(2).setText(SdkTest.server.lastCode());
		tap(4);
		page(AccountSelectView.class, 5);
		tap(3);
		page(PhoneVerifyView.class, 6);
	}

	@Test
	public void emailBindResendChange() {
		menu("mail1");
		tap(2);
		page(AccountSelectView.class, 5);
		tap(4);
		page(EmailView.class, 4);
		// A malformed address is refused before any request is sent.
		fill("mail1-at-example.com");
		tapUntil(3, "請輸入格式正確的email");
		fill("mail1@example.com");
		tapUntil(3, "請至信箱收取驗證信");
		SdkTest.answer(AlertDialog.BUTTON_POSITIVE);
		page(EmailView.class, 5);
		assertEquals("mail1@example.com", fields().get(1).getText().toString());
		tapUntil(3, "請至信箱收取驗證信");
		// Verifies the address by sending the server's last code; this path passes no phone and an
		// empty country.
		call(cb -> ProvisionApi.checkValidate("mail1", null, "", false, SdkTest.server.lastCode(), cb));
		tap(4);
		page(MainMenuPage.class, 6);
		tap(2);
		page(AccountSelectView.class, 5);
		tap(4);
		// With the address verified, index 4 shows AttMailPage holding the address, and its index
		// 3 opens EmailView to change it.
		page(AttMailPage.class, 4);
		assertEquals("mail1@example.com", fields().get(1).getText().toString());
		tap(3);
		page(EmailView.class, 5);
		fill("mail2@example.com");
		tapUntil(3, "請至信箱收取驗證信");
		SdkTest.answer(AlertDialog.BUTTON_POSITIVE);
		page(EmailView.class, 5);
		assertEquals("mail2@example.com", fields().get(1).getText().toString());
		// Taps back and lets animations finish until the account page is on top, however deep the
		// stack is.
		while (!(BaseMethod.peek() instanceof AccountSelectView)) {
			tap(0);
			SdkTest.settle();
		}
		page(AccountSelectView.class, 5);
		tap(4); // the new address is not verified yet
		page(EmailView.class, 4);
	}

	@Test
	public void passwordChangeEndsInLogout() {
		menu("pass1");
		List<String> out = SdkTest.record("afterLogout");
		tap(3);
		page(PasswordChangeView.class, 4);
		// Old password, new password and confirmation go into fields 1 to 3.
		fill("secret1", "newpw1", "newpw1");
		tapUntil(3, "已完成密碼變更");
		// Confirming the change logs out: afterLogout fires once and the session has no user id.
		SdkTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, out.size());
		assertNull(Session.getUserId());
		// The server now accepts the new password; a successful login answer carries status "0".
		assertTrue(call(cb -> ProvisionApi.loginAccount("pass1", "newpw1", cb)).contains("\"status\":\"0\""));
	}

	@Test
	public void formsRefuseBadInput() {
		menu("bad1");
		tap(3);
		page(PasswordChangeView.class, 4);
		// Checks run in this order: empty fields, then mismatched new passwords (both local), then
		// the wrong old password, which needs the server.
		tapUntil(3, "請輸入原始密碼，新密碼及確認新密碼");
		fill("secret1", "newpw1", "newpw2");
		tapUntil(3, "新密碼及確認新密碼不符，請重新輸入");
		fill("wrong1", "newpw1", "newpw1");
		tapUntil(3, "舊密碼錯誤");
		tap(0);
		page(MainMenuPage.class, 6);
		tap(2);
		page(AccountSelectView.class, 5);
		tap(3);
		page(PhoneVerifyView.class, 6);
		// On the phone page, index 4 (send code) needs a number and index 5 (submit) needs a code;
		// a wrong code "x" is refused by the server.
		tapUntil(4, "請輸入手機號碼");
		fill("911111111");
		tapUntil(5, "請輸入驗證碼");
		fill("911111111", "x");
		tapUntil(5, "驗證碼錯誤");
	}

	@Test
	public void paymentRecordsListStoredAndServerRowsAndResubmit() throws Exception {
		menu("rec1");
		// Two signed purchases: ok is verified on the server, while stored only goes into the
		// local DbHelper transaction table.
		String[] ok = purchase("rec1"), stored = purchase("rec1");
		call(cb -> ProvisionApi.verifyPayment("rec1", null, "s1", ok[0], ok[1], "gem60", cb));
		DbHelper.getInstance(game).saveTransaction(null, "s1", "gem60", null, stored[0], stored[1]);
		tap(4);
		page(PaymentRecordPage.class, 4);
		PaymentRecordPage page = (PaymentRecordPage) BaseMethod.peek();
		// The record page's productList is private, so reflection reads it; the test waits until
		// products have loaded before tapping.
		Field products = PaymentRecordPage.class.getDeclaredField("productList");
		products.setAccessible(true);
		SdkTest.await(() -> {
			try {
				return products.get(page) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		tap(3);
		SdkTest.await(() -> page.adapter != null);
		// Row 0 is the locally stored purchase: Google, s1, today's date in M/d form, price 60 and
		// a failed state. Row 1 is the purchase the server verified.
		assertEquals(Arrays.asList("Google", "s1", new SimpleDateFormat("M/d").format(new Date()), "60", "失敗"), row(page, 0));
		assertEquals("成功", row(page, 1).get(4));
		// The first clickable view in row 0 resubmits it. The list then holds two successful rows,
		// and the local table is empty.
		find((View) page.adapter.getItem(0), View.class, true).get(0).performClick();
		SdkTest.await(() -> "補單完成".equals(alert()));
		SdkTest.await(() -> page.adapter.getCount() == 2 && "成功".equals(row(page, 0).get(4)));
		assertTrue(DbHelper.getInstance(game).getTransactions().isEmpty());
	}

	private static List<String> row(PaymentRecordPage page, int i) {
		List<String> texts = new ArrayList<>();
		// getItem returns the row's View here; its TextViews are read in tree order.
		for (TextView t : find((View) page.adapter.getItem(i), TextView.class, false)) texts.add(t.getText().toString());
		return texts;
	}

	/** A purchase as the billing service signs it: data JSON and the Base64 SHA-256 signature. */
	private static String[] purchase(String account) throws Exception {
		// A random order id and the current time make each purchase distinct. The payload is the
		// Base64 of account|s1|s1|gem60|.
		String data = "{\"orderId\":\"" + UUID.randomUUID() + "\",\"productId\":\"gem60\",\"purchaseTime\":" + System.currentTimeMillis()
				+ ",\"developerPayload\":\"" + Base64.getEncoder().encodeToString((account + "|s1|s1|gem60|").getBytes()) + "\"}";
		// The signature is the plain SHA-256 digest of the data, Base64-encoded, which the test
		// server accepts.
		return new String[] {data, Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes()))};
	}

	@Test
	public void floatWindowSnapsToCornerAndKeepsIt() {
		game = SdkTest.start(null);
		GameProxy.showShortCut("s1");
		FloatWindow window = BaseMethod.floatView;
		Point screen = BaseMethod.getScreenSize();
		// The right and bottom margins of the bottom corner, taken from the shorter and longer
		// screen sides minus the window width.
		int right = Math.min(screen.x, screen.y) - window.width, bottom = Math.max(screen.x, screen.y) - window.width;
		assertEquals(Arrays.asList(0, 0), margins(window));
		touch(window, MotionEvent.ACTION_DOWN, 5, 5);
		// Dropped 15 and 25 pixels short of that corner, the window snaps to exactly right and
		// bottom once settled, and position 3 is stored.
		touch(window, MotionEvent.ACTION_MOVE, right - 15, bottom - 25);
		touch(window, MotionEvent.ACTION_UP, right - 15, bottom - 25);
		SdkTest.settle();
		assertEquals(Arrays.asList(right, bottom), margins(window));
		assertEquals(3, DbHelper.getInstance(game).getPosition());
		// start clears the static DbHelper instance but not the stored database, so the new float
		// window opens at the saved corner.
		SdkTest.start(null);
		GameProxy.showShortCut("s1");
		assertEquals(Arrays.asList(right, bottom), margins(BaseMethod.floatView));
	}
}
