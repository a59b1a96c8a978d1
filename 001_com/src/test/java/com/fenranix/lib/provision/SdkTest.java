package com.fenranix.lib.provision;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.billing.InAppBillingHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.ProvisionServer;

/** Starts the server stand-in and the SDK on a game activity, as a game does; records notifications. */
public final class SdkTest {
	public static final String GAME_ID = "1001", GAME_KEY = "game-key";
	public static ProvisionServer server;

	private SdkTest() {
	}

	/** Server, a fresh SDK state (static state outlives a Robolectric test), a game activity and GameProxy.onCreate. */
	public static Activity start(OnCreateExtra extra) {
		server = ProvisionServer.local(GAME_ID, GAME_KEY).addProduct("gem60", "60", "60 gems");
		try {
			for (Object[] f : new Object[][] {{DbHelper.class, "instance"}, {BaseMethod.class, "floatView"}, {BaseMethod.class, "inAppBilling"}}) {
				Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		InAppBillingHelper.setupStarted = InAppBillingHelper.setupSucceeded = false;
		BaseMethod.getStack().clear();
		Session.getProductIds().clear();
		Session.login(null, Session.UserType.NOT_LOGIN, null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		GameProxy.onCreate(activity, GAME_ID, GAME_KEY, "user@example.com", new ArrayList<>(Arrays.asList("gem60")), extra);
		idle();
		return activity;
	}

	/** Every payload fired under name from now on. */
	public static List<String> record(String name) {
		List<String> seen = new ArrayList<>();
		BaseMethod.listenAlways(name, new ApiCallBack() {
			@Override
			public void run() {
				seen.add(getInfo().get("info"));
			}
		});
		return seen;
	}

	/** The views of a type under root in tree order; with taps, only those with a click listener. */
	public static <T extends View> List<T> find(View root, Class<T> type, boolean taps) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && (!taps || root.hasOnClickListeners())) found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type, taps));
		return found;
	}

	/** Taps the index-th view with a click listener on the top page, then runs the main looper. */
	public static void tap(int index) {
		find(BaseMethod.peek(), View.class, true).get(index).performClick();
		idle();
	}

	/** The message of the latest alert dialog, or null. */
	public static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Makes the intent resolve to a service or an activity of its package (another app "installed"). */
	public static void resolves(Intent intent, boolean service) {
		ResolveInfo info = new ResolveInfo();
		ComponentInfo c = service ? (info.serviceInfo = new ServiceInfo()) : (info.activityInfo = new ActivityInfo());
		c.packageName = intent.getPackage();
		c.name = "Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a second of the main looper's clock, so page animations and short delays finish. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** Runs the clock a second, then the looper until the top page is of the type and shows that many taps. */
	public static void page(Class<?> type, int taps) {
		settle();
		await(() -> type.isInstance(BaseMethod.peek()) && find(BaseMethod.peek(), View.class, true).size() == taps);
	}

	/** Presses a button (AlertDialog.BUTTON_...) of the latest alert dialog. */
	public static void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** Registers the account (password "secret1") on the server and logs the session in as it. */
	public static void user(String account) {
		List<String> answer = record("api_sdkuser_regbind_register");
		ProvisionApi.registerAccount(account, "secret1");
		await(() -> !answer.isEmpty());
		Session.login(account, Session.UserType.ICAN_USER, answer.get(0));
	}

	/** Runs the main looper, its clock moving, until the condition holds (server answers arrive from Volley's threads). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}
}
