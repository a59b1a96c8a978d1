package com.fenranix.lib.provision;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;

import org.robolectric.Robolectric;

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
			for (Object[] f : new Object[][] {{DbHelper.class, "instance"}, {BaseMethod.class, "floatView"}}) {
				Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		BaseMethod.getStack().clear();
		Session.getEntries().clear();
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
				seen.add((String) getInfo().get("info"));
			}
		});
		return seen;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (server answers arrive from Volley's threads). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}
}
