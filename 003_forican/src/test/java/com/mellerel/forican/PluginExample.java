/*
 * Runs the plug-in once from start to end as a game would, on Robolectric, and prints what each
 * step gives rather than asserting it. It signs in as a guest by clicking the landing page, is
 * sent to binding on its first pay, binds as player1 by filling the form, then pays again, opens
 * the member center, creates a role, logs out and exits. Several steps answer asynchronously, so
 * the run waits with Host.await on a condition before reading results. The helpers read the page
 * on top of BaseMethod's stack, so they need an SDK page to be open.
 */
package com.mellerel.forican;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvano.su.platform.utils.PluginTools;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.BindingAct;
import com.fenranix.lib.provision.LandingAct;
import com.fenranix.lib.provision.MemberCenterAct;
import com.fenranix.lib.provision.PaymentAct;
import com.mellerel.framework.data.GameData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The framework's part: configures and starts the plug-in, calls it as a game does, and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
	@Test
	public void run() {
		Activity game = Host.start();
		IcanMelleRelImpl plugin = IcanMelleRelImpl.getInstance();
		plugin.init(game);
		System.out.println("init: " + Host.results);

		GameData data = new GameData();
		data.setLoginData("{\"userType\":\"0\"}");
		plugin.loginMode2(data);
		LandingAct landing = Host.next(game, LandingAct.class);
		System.out.println("loginMode2: LandingAct shows " + top());
		// Index 3 depends on the order Host.find lists the landing page's views, so a change to
		// that layout moves the click to another view.
		clickables().get(3).performClick();
		Host.await(() -> !PluginTools.loginParams.isEmpty());
		System.out.println("guest login: loginVerify " + PluginTools.loginParams + ", isGuest " + plugin.isGuest() + ", LandingAct finished " + landing.isFinishing());

		plugin.pay(1, "a", "30 gems", "30 gems", "30", "30", "gem", "cb", 0, data);
		BindingAct binding = Host.next(game, BindingAct.class);
		System.out.println("pay as a guest: " + last() + ", BindingAct shows " + top());
		List<EditText> fields = Host.find(BaseMethod.peek(), EditText.class, new ArrayList<>());
		// The first EditText gets the name "player1" and every other field gets "secret1".
		for (EditText field : fields) field.setText(field == fields.get(0) ? "player1" : "secret1");
		for (int i : new int[] {1, 3, 5}) clickables().get(i).performClick();
		Host.await(() -> !plugin.isGuest());
		System.out.println("bound as player1: isGuest " + plugin.isGuest() + ", BindingAct finished " + binding.isFinishing());

		// The account set here matches the name just bound, so the second pay is made as that
		// account.
		data.setAccountId("player1");
		data.setServerId("s1");
		plugin.pay(1, "a", "30 gems", "30 gems", "30", "30", "gem", "cb", 0, data);
		PaymentAct payment = Host.next(game, PaymentAct.class);
		// The page fills its text after it opens, so the run waits until this label shows before
		// printing texts().
		Host.await(() -> texts().contains("ATM 轉帳"));
		System.out.println("pay as an account: PaymentAct with order id " + payment.getIntent().getStringExtra("extra") + " shows " + top() + " " + texts());
		plugin.exit(data);
		Host.idle();
		System.out.println("exit with a page open: " + last() + ", PaymentAct finished " + payment.isFinishing());

		plugin.enterPlatformCenter(data);
		MemberCenterAct center = Host.next(game, MemberCenterAct.class);
		System.out.println("enterPlatformCenter: MemberCenterAct shows " + top());
		// Sends a back key down to the member center, then idles so whatever it posts has run
		// before the role step.
		center.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();

		List<String> roles = Host.record("afterRoleCreateSuccess");
		plugin.onCreatRole(data);
		Host.await(() -> !roles.isEmpty());
		System.out.println("onCreatRole: server created the role " + roles);

		plugin.logout(data);
		System.out.println("logout: " + last());
		Host.idle();
		plugin.exit(data);
		System.out.println("exit with no page open: " + last());
	}

	/**
	 * Throws when nothing has been reported yet.
	 */
	private static String last() {
		return Host.results.get(Host.results.size() - 1);
	}

	/**
	 * BaseMethod.peek() is null when no SDK page is open, as the exit test expects, and then this
	 * throws.
	 */
	private static String top() {
		return BaseMethod.peek().getClass().getSimpleName();
	}

	/**
	 * Collects every View under the top page, not only clickable ones, so indexes into it follow
	 * Host.find's order.
	 */
	private static List<View> clickables() {
		return Host.find(BaseMethod.peek(), View.class, new ArrayList<>());
	}

	/**
	 * EditText and Button extend TextView, so their text is included too.
	 */
	private static List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (TextView t : Host.find(BaseMethod.peek(), TextView.class, new ArrayList<>())) texts.add(t.getText().toString());
		return texts;
	}
}
