/*
 * start() points the plug-in's config at a local ProvisionServer with game 2001 and one product.
 * It clears the plug-in's singletons and SDK session through reflection and direct calls, and
 * returns a fresh activity that holds the phone-state permission. next, find, record, idle and
 * await then drive the plug-in and inspect what it does.
 */
package com.mellerel.forican;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elvano.su.platform.utils.PluginTools;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.Session;
import com.mellerel.framework.CallBackListenerManager;
import com.mellerel.framework.data.SdkConfig;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.ProvisionServer;

/** The framework's part: server stand-in, plug-in config, a fresh plug-in and SDK state (static state outlives a test), a game activity. */
final class Host {
	/**
	 * This is the same list object the callback manager writes to, so clearing it in start()
	 * empties the manager's results.
	 */
	static final List<String> results = CallBackListenerManager.getInstance().results;
	static ProvisionServer server;

	static Activity start() {
		server = ProvisionServer.local("2001", "key-2001").addProduct("a", "30", "30 gems");
		Map<String, String> config = new HashMap<>();
		// Keys and values alternate, and the loop reads them in pairs.
		String[] kv = {Constants.GAMEID, "2001", Constants.GAMEKEY, "key-2001", Constants.PUBLICKEY, "pk", Constants.SKUIDS, "a|b",
				Constants.APPLICATIONID, "fb-app", Constants.ISSHOW, "true"};
		for (int i = 0; i < kv.length; i += 2) config.put(kv[i], kv[i + 1]);
		SdkConfig.getInstance().setMapByName(Constants.JARNAME, config);
		try {
			// Setting these static fields to null makes the plug-in, the database helper and the
			// floating view be built anew on next use. A field missing by name fails the setup at
			// once.
			for (Object[] f : new Object[][] {{IcanMelleRelImpl.class, "mImpl"}, {DbHelper.class, "instance"}, {BaseMethod.class, "floatView"}}) {
				Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		BaseMethod.getStack().clear();
		Session.getProductIds().clear();
		Session.login(null, Session.UserType.NOT_LOGIN, null);
		GameProxy.isSDKOpened = false;
		results.clear();
		PluginTools.loginParams.clear();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return game;
	}

	/** Creates, as Android would, the activity that from last started, after checking its type. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A start of any other class, or no start at all, fails the test instead of building the
		// wrong activity.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) throw new AssertionError("not started: " + type + " but " + intent);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Idling after setup lets work posted during creation run before the caller looks at the
		// activity.
		idle();
		return activity;
	}

	/** Views under root of type (of View: those with a click listener), in layout order. */
	static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
		// Pre-order walk: a parent is added before its children.
		if (type.isInstance(root) && (!type.equals(View.class) || root.hasOnClickListeners())) found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, found);
		return found;
	}

	/** Every payload fired under name from now on. */
	static List<String> record(String name) {
		List<String> seen = new ArrayList<>();
		BaseMethod.listenAlways(name, new ApiCallBack() {
			@Override
			public void run() {
				// The callback keeps only the info entry of each payload, in firing order.
				seen.add(getInfo().get("info"));
			}
		});
		return seen;
	}

	static void idle() {
		// Advances the main looper's clock by one second, so tasks posted with delays up to that
		// time run as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Runs the main looper until the condition holds (server answers arrive from Volley's threads). */
	static void await(BooleanSupplier condition) {
		// Real time, not the looper clock, bounds the wait at ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// Each pass advances the looper by 50 ms and then sleeps 10 ms of real time,
				// giving the background threads time to post their answers.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}
}
