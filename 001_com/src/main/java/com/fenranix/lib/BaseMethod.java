/*
 * A static helper layer for the UI: it holds the shared Context and a stack of page views, and
 * turns density-independent sizes into pixels using display values it caches. It builds views and
 * layout params, plays slide and fade animations, and shows dialogs. It uses LocalBroadcastManager
 * as an in-process event bus and sends Volley string requests. setContext must run before nearly
 * every other method, because they dereference the static context, and several of them cast it to
 * Activity. Network results and clicks leave as local broadcasts whose "info" extra carries the
 * payload; the listen methods pick these up and either call a named method by reflection or fill
 * and run an ApiCallBack.
 */
package com.fenranix.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.fenranix.lib.billing.InAppBillingHelper;
import com.fenranix.lib.provision.GamePlay;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.bind.PageView;
import com.fenranix.lib.provision.account.ui.FloatWindow;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint({ "InlinedApi", "NewApi" })
public class BaseMethod {
	// Navigation stack of page views; the last element is the top, and push, peek and
	// removeTopFromStack all work on that end.
	private static List<View> viewStack = new ArrayList<View>();
	// Set only by setContext. Dialogs, hideKeyboard and getScreenSize on API 13+ cast it to
	// Activity, so it must be an Activity for those calls.
	private static Context context;
	// Created on first use by getLocalBroadcastManager and bound to whatever context was set at
	// that moment.
	private static LocalBroadcastManager localBroadcastManager;
	// Receivers registered by listenReceiver; resetAfterReceiver unregisters them and swaps in a
	// new list.
	private static List<BroadcastReceiver> receiverList = new ArrayList<>();
	// Receivers registered by the ApiCallBack form of listenNotification. removeAllReceivers
	// replaces the list object, so any outside reference to the old list goes stale.
	public static List<BroadcastReceiver> allReceivers = new ArrayList<>();
	public static FloatWindow floatView;
	// Replaced with a new Point on every getScreenSize call.
	private static Point screenSize;
	// For width, height and scale, 0 means not computed yet. No method here resets them, so the
	// first value read is kept for the life of the process.
	private static float width;
	private static float height;
	private static float scale;
	// A single Volley queue, created by the first request.
	private static RequestQueue requestQueue;
	// Screen size in density-independent units, derived once from width or height and scale.
	private static float scaleWidth;
	private static float scaleHeight;
	public static String advertisingId;
	public static LocationManager locationManager;
	// Holds versionName after the first successful lookup; it stays null while lookups fail.
	private static String appVersion;
	// One dialog, reused by every showProgressDialog call.
	private static ProgressDialog progressDialog;
	// A no-argument Handler binds to the Looper of the thread that loads this class.
	protected static Handler mainUiHandler = new Handler();
	private static GamePlay gamePlay;
	private static InAppBillingHelper inAppBilling;
	private static Gson gson = new Gson();

	// Duplicates are allowed; the same view pushed twice takes two slots.
	public static void push(View view) {
		viewStack.add(view);
	}

	public static Context getContext() {
		return context;
	}

	// Returns the top without removing it, or null when the stack is empty.
	public static View peek() {
		if (viewStack.size() > 0) {
			return viewStack.get(viewStack.size() - 1);
		}
		return null;
	}

	public static int getAPIVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static GamePlay getGamePlay() {
		// Created on the first call and then shared by every caller.
		if (gamePlay == null) {
			gamePlay = new GamePlay();
		}
		return gamePlay;
	}

	// Captures the billing public key current at call time.
	public static void initInAppBilling() {
		// Context must already be set. Calling again replaces the helper with one built from the
		// session key current at that time.
		inAppBilling = new InAppBillingHelper(context, Session.getPublicKey());
	}

	public static InAppBillingHelper getInAppBilling() {
		return inAppBilling;
	}

	// Precondition: the stack is non-empty and its top is a PageView; otherwise the cast or the
	// index -1 throws. The page's orientation listener is disabled before the page leaves the
	// stack.
	public static void removeTopFromStack() {
		((PageView) peek()).orientationListener.disable();
		viewStack.remove(viewStack.size() - 1);

	}

	public static int getStackSize() {
		if (viewStack != null) {
			return viewStack.size();
		} else {
			return 0;
		}
	}

	// Returns the live list, not a copy, so changes made through it change the stack itself.
	public static List getStack() {
		return viewStack;
	}

	public static void setContext(Context c) {
		context = c;
	}

	// Recomputed on every call, unlike getWidth and getHeight, so the result follows the current
	// rotation and system UI state.
	public static Point getScreenSize() {
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenSize = new Point();

		// Up to API 12 the deprecated Display width and height are used.
		if (getAPIVersion() >= 13) {
			// in sticky immersive mode the navigation bar area belongs to the screen
			if ((((Activity) context).getWindow().getDecorView()
					.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) {
				display.getRealSize(screenSize);
			} else {
				display.getSize(screenSize);
			}

		} else {
			// Fallback path; context need not be an Activity here.
			screenSize.set(display.getWidth(), display.getHeight());
		}
		return screenSize;
	}

	public static float getWidth() {
		// Cached from the first call. Example: first read in portrait on a 1080x1920 screen gives
		// 1080, which is still returned after the device turns to landscape.
		if (width == 0) {
			width = getScreenSize().x;
		}
		return width;
	}

	public static float getHeight() {
		if (height == 0) {
			height = getScreenSize().y;
		}
		return height;
	}



	public static float getScaleWidth() {
		if (scaleWidth == 0) {
			// Screen width in dp. Example: 1080 px at density 3.0 gives 360.
			scaleWidth = getWidth() / getScale();
		}
		return scaleWidth;
	}

	public static float getScaleHeight() {
		if (scaleHeight == 0) {
			scaleHeight = getHeight() / getScale();
		}
		return scaleHeight;
	}

	public static String getAppVersion() {
		// If the package lookup throws, null is returned and the lookup is tried again on the next
		// call.
		if (appVersion == null) {
			PackageInfo pInfo;
			try {
				pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				appVersion = pInfo.versionName;
				return appVersion;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		} else {
			return appVersion;
		}
	}

	// get screen density
	public static float getScale() {
		// Read from the context's display metrics once; every scaled size in this class depends on
		// it.
		if (scale == 0) {
			scale = context.getResources().getDisplayMetrics().density;
		}
		return scale;
	}

	// return scale size
	public static int getScaleSize(int size) {
		// The cast truncates toward zero: 15 at density 1.5 is 22.5, giving 22. A negative input
		// scales too (-2 at density 2 is -4), which is why the layout helpers skip negative widths
		// and heights.
		return (int) (size * getScale());
	}

	// Returns a resource ID looked up by name in the app's package, not a color value;
	// getIdentifier gives 0 when no such resource exists. The three lookups below work the same
	// way.
	public static int getColor(String color) {
		return context.getResources().getIdentifier(color, "color",
				context.getPackageName());
	}

	public static int getString(String string) {
		return context.getResources().getIdentifier(string, "string",
				context.getPackageName());
	}

	public static int getDrawable(String drawable) {
		return context.getResources().getIdentifier(drawable, "drawable",
				context.getPackageName());
	}

	public static int getAnim(String anim) {
		return context.getResources().getIdentifier(anim, "anim",
				context.getPackageName());
	}

	// Finds a public method, inherited ones included, that takes exactly one Object parameter. A
	// missing method or a security exception is silently ignored; an exception thrown by the
	// callback itself is printed and not rethrown.
	private static void invokeCallback(Object obj, String methodName,
			Object info) {
		try {
			Method method = obj.getClass().getMethod(methodName, Object.class);

			method.invoke(obj, info);
		} catch (NoSuchMethodException nsme) {
		} catch (SecurityException se) {
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
		}
	}

	public static LocalBroadcastManager getLocalBroadcastManager() {
		if (localBroadcastManager == null) {
			localBroadcastManager = LocalBroadcastManager.getInstance(context);
		}
		return localBroadcastManager;

	}

	// The queue is bound to the context set at the first request.
	private static RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		return requestQueue;
	}

	// On each matching broadcast the "info" extra is read (null when the intent has no extras) and
	// passed to obj.methodName by reflection. The receiver goes into no tracked list, so only the
	// returned reference can unregister it.
	public static BroadcastReceiver listenNotification(final Object obj,
			final String methodName, final String broadcastName) {

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(broadcastName);

		BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(broadcastName)) {
					Object info = null;
					if (intent.getExtras() != null) {
						info = intent.getExtras().get("info");
					}

					invokeCallback(obj, methodName, info);

				}

			}
		};
		BaseMethod.getLocalBroadcastManager().registerReceiver(
				localBroadcastReceiver, intentFilter);
		return localBroadcastReceiver;

	}

	// The callback runs only when the intent has extras, and the "info" extra must be a String or
	// the cast throws. Intents from fireNotification always carry that extra, since a null payload
	// is swapped for a fixed JSON string.
	public static BroadcastReceiver listenNotification(
			final String broadcastName, final ApiCallBack call) {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(broadcastName);

		BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(broadcastName)) {
					Object info = null;
					if (intent.getExtras() != null) {
						info = intent.getExtras().get("info");
						// The payload goes into the callback's own info map before run(), so the
						// callback reads it from there, under the key "info".
						call.getInfo().put("info", (String) info);
						call.run();
					}

				}

			}
		};

		// Tracked in allReceivers, so removeAllReceivers, removeReceiver and resetAfterReceiver
		// unregister it.
		allReceivers.add(localBroadcastReceiver);
		BaseMethod.getLocalBroadcastManager().registerReceiver(
				localBroadcastReceiver, intentFilter);

		return localBroadcastReceiver;
	}

	// Delivers the same way as the ApiCallBack listenNotification, but the receiver is tracked in
	// receiverList. resetAfterReceiver removes it; removeAllReceivers alone does not.
	public static BroadcastReceiver listenReceiver(final String broadcastName,
			final ApiCallBack call) {

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(broadcastName);

		BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(broadcastName)) {
					Object info = null;
					if (intent.getExtras() != null) {
						info = intent.getExtras().get("info");
						call.getInfo().put("info", (String) info);
						call.run();
					}

				}

			}
		};
		BaseMethod.getLocalBroadcastManager().registerReceiver(
				localBroadcastReceiver, intentFilter);

		receiverList.add(localBroadcastReceiver);
		return localBroadcastReceiver;
	}

	// Same delivery, but the receiver is recorded in no list, so it survives both reset methods
	// and must be unregistered through the returned reference.
	public static BroadcastReceiver listenAlways(final String broadcastName,
			final ApiCallBack call) {

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(broadcastName);

		BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(broadcastName)) {
					Object info = null;
					if (intent.getExtras() != null) {
						info = intent.getExtras().get("info");
						call.getInfo().put("info", (String) info);
						call.run();
					}

				}

			}
		};
		BaseMethod.getLocalBroadcastManager().registerReceiver(
				localBroadcastReceiver, intentFilter);
		return localBroadcastReceiver;
	}

	// Unregisters both tracked groups: receiverList here, then allReceivers. Receivers from
	// listenAlways and the reflective listenNotification stay registered.
	public static void resetAfterReceiver() {
		for (int i = 0; i < receiverList.size(); i++) {
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(
					receiverList.get(i));
		}
		// A fresh list replaces the old one, so the loop above never sees a list that changes
		// while it runs.
		receiverList = new ArrayList<BroadcastReceiver>();
		removeAllReceivers();
	}

	public static void removeAllReceivers() {
		// Each tracked receiver is unregistered from the shared manager before the list is
		// dropped.
		for (int i = 0; i < allReceivers.size(); i++) {
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(
					allReceivers.get(i));
		}
		allReceivers = new ArrayList<BroadcastReceiver>();
	}

	public static void removeReceiver(BroadcastReceiver receiver) {
		// Does nothing while allReceivers is empty, even for a receiver that was registered by
		// another listen method.
		if (allReceivers != null && allReceivers.size() != 0) {
			// Dropped from the tracking list and from the manager, so a later removeAllReceivers
			// does not touch it again.
			allReceivers.remove(receiver);
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receiver);
		}

	}

	// Payloads travel as Serializable extras. A non-null object that is not Serializable fails the
	// cast below, and null becomes a fixed JSON string.
	public static void fireNotification(String broadcastName, Object object) {
		Intent intent = new Intent(broadcastName);
		if (object == null) {
			object = "{\"message\":\"no data\"}";
		}
		intent.putExtra("info", (Serializable) object);

		// sendBroadcastSync runs every matching receiver on the calling thread before it returns,
		// so all callbacks have finished by the time the log line runs.
		getLocalBroadcastManager().sendBroadcastSync(intent);

		Log.w("BaseMethod", "======= fireNotification:" + broadcastName);
	}

	public static View.OnClickListener addOnClickListener(
			final String broadcastName) {
		// Each click broadcasts broadcastName with the fixed no-data payload, so listeners get a
		// String in "info".
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.w("baseMethod", "onclick event");

				fireNotification(broadcastName, null);
			}
		};
	}

	public static int getStatusBarHeight() {
		int statusBarHeight = 0;
		// Looks up the platform's own dimen resource; a missing resource gives ID 0 and a height
		// of 0.
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(
					resourceId);
		}
		return statusBarHeight;
	}

	// Builds a name-based UUID: the high 64 bits come from the Android ID's hash, the low 64 from
	// the device-ID hash shifted up 32 bits and ORed with the serial part's hash. The same inputs
	// always yield the same string.
	public static String getUdid() {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		boolean permission = ContextCompat.checkSelfPermission(context,
				"android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
		// Without the permission the device part is empty. With it, a null device ID becomes the
		// text "null" through the string concatenation.
		final String tmDevice = permission ? "" + tm.getDeviceId() : "";

		final String tmSerial = "";

		// Prefixing "" turns a null Android ID into the text "null" rather than throwing.
		final String androidId = ""
				+ Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		return deviceId;

	}

	// Returns "" when the permission is missing or the device reports no ID.
	public static String getIMEI() {
		String imei = "";
		boolean permission = context.getPackageManager().checkPermission(
				"android.permission.READ_PHONE_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		if (permission) {
			final TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			if (imei == null) {
				imei = "";
			}
		}
		return imei;
	}

	// A null setting is returned as "" so callers never get null.
	public static String getAndroidId() {
		String androidId = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = "";
		}
		return androidId;
	}

	// Sizes and margins are in dp; initLayoutParams scales them and pins the container to its
	// parent's top-left.
	public static RelativeLayout createContainer(int width, int height,
			int marginLeft, int marginTop, int marginRight, int marginBottom) {
		RelativeLayout mainView = new RelativeLayout(context);
		mainView.setLayoutParams(BaseMethod.initLayoutParams(width, height,
				marginLeft, marginTop, marginRight, marginBottom));

		return mainView;
	}

	// The drawable is found by name; an unknown name gives resource ID 0.
	public static ImageView createImageView(int width, int height,
			int marginLeft, int marginTop, int marginRight, int marginBottom,
			String drawable) {
		ImageView img = new ImageView(context);
		img.setLayoutParams(BaseMethod.initLayoutParams(width, height,
				marginLeft, marginTop, marginRight, marginBottom));

		img.setImageResource(getDrawable(drawable));

		return img;
	}

	public static TextView createLabel(int width, int height, int marginLeft,
			int marginTop, int marginRight, int marginBottom, String text) {
		TextView label = new TextView(context);
		label.setLayoutParams(BaseMethod.initLayoutParams(width, height,
				marginLeft, marginTop, marginRight, marginBottom));

		label.setText(text);

		return label;
	}

	// The "Real" variants take pixel values and pass them on unchanged; the variants without
	// "Real" treat their arguments as dp.
	public static TableLayout.LayoutParams initRealTableLayoutParams(int width, int height,
			int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(width, height);
		layoutParams.setMargins(leftMargin, topMargin, rightMargin,
				bottomMargin);
		return layoutParams;
	}

	public static TableLayout.LayoutParams initTableLayoutParams(int width, int height,
			int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		// Only non-negative sizes are scaled, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass
		// through. Example at density 2: width 100 becomes 200 px and -2 stays -2, while margins
		// are always scaled.
		if (width >= 0) {
			width = getScaleSize(width);
		}
		if (height >= 0) {
			height = getScaleSize(height);
		}
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(width, height);

		layoutParams.setMargins(getScaleSize(leftMargin),
				getScaleSize(topMargin), getScaleSize(rightMargin),
				getScaleSize(bottomMargin));
		return layoutParams;
	}

	public static TableRow.LayoutParams initRealTableRowLayoutParams(int width,
			int height, int leftMargin, int topMargin, int rightMargin,
			int bottomMargin) {
		android.widget.TableRow.LayoutParams layoutParams = new android.widget.TableRow.LayoutParams(
				width, height);
		layoutParams.setMargins(leftMargin, topMargin, rightMargin,
				bottomMargin);
		return layoutParams;
	}

	// Same dp rules as initTableLayoutParams, producing params for a child of a TableRow.
	public static TableRow.LayoutParams initTableRowLayoutParams(int width,
			int height, int leftMargin, int topMargin, int rightMargin,
			int bottomMargin) {
		if (width >= 0) {
			width = getScaleSize(width);
		}
		if (height >= 0) {
			height = getScaleSize(height);
		}
		android.widget.TableRow.LayoutParams layoutParams = new android.widget.TableRow.LayoutParams(
				width, height);
		layoutParams.setMargins(getScaleSize(leftMargin),
				getScaleSize(topMargin), getScaleSize(rightMargin),
				getScaleSize(bottomMargin));
		return layoutParams;
	}

	// Besides scaling, the child is pinned to its parent's left and top, so leftMargin and
	// topMargin act as x and y. updatePosition and the translate-animation end handlers rely on
	// this.
	public static RelativeLayout.LayoutParams initLayoutParams(int width,
			int height, int leftMargin, int topMargin, int rightMargin,
			int bottomMargin) {
		if (width >= 0) {
			width = getScaleSize(width);
		}
		if (height >= 0) {
			height = getScaleSize(height);
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.setMargins(getScaleSize(leftMargin),
				getScaleSize(topMargin), getScaleSize(rightMargin),
				getScaleSize(bottomMargin));
		return layoutParams;
	}

	// Pixel version of initLayoutParams, with the same top-left pinning.
	public static RelativeLayout.LayoutParams initRealLayoutParams(int width,
			int height, int leftMargin, int topMargin, int rightMargin,
			int bottomMargin) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.setMargins(leftMargin, topMargin, rightMargin,
				bottomMargin);
		return layoutParams;
	}

	// Negative sizes keep their MATCH_PARENT or WRAP_CONTENT meaning; everything else is scaled
	// from dp.
	public static LinearLayout.LayoutParams initLinearLayoutParams(int width,
			int height, int leftMargin, int topMargin, int rightMargin,
			int bottomMargin) {
		if (width >= 0) {
			width = getScaleSize(width);
		}
		if (height >= 0) {
			height = getScaleSize(height);
		}
		android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
				width, height);
		layoutParams.setMargins(getScaleSize(leftMargin),
				getScaleSize(topMargin), getScaleSize(rightMargin),
				getScaleSize(bottomMargin));
		return layoutParams;
	}

	public static LinearLayout.LayoutParams initRealLinearLayoutParams(
			int width, int height, int leftMargin, int topMargin,
			int rightMargin, int bottomMargin) {
		android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
				width, height);
		layoutParams.setMargins(leftMargin, topMargin, rightMargin,
				bottomMargin);
		return layoutParams;
	}

	// Delivery has one route: if back is given, the response goes into its info map under "info"
	// and back runs; otherwise it is broadcast on action. Volley calls both listeners on the main
	// thread.
	public static void sendAsyncHttpRequest(int method, String url,
			Map<String, ?> params, final String action, final ApiCallBack back) {

		if (params == null) {
			params = new HashMap<>();
		}
		// Unchecked cast: the values in params must really be Strings. Volley uses getParams for
		// form-encoded bodies of POST and PUT requests.
		final Map<String, String> finalParams = (Map<String, String>) params;
		StringRequest postRequest = new StringRequest(method, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						deliver(response);
					}

					private void deliver(String response) {
						if (back != null) {
							back.getInfo().put("info", response);
							back.run();
						} else {
							fireNotification(action, response);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("baseMethod", "error:" + error.getMessage(),
								error);
						// Failures go down the same route as successes, carrying this fixed
						// string, so receivers must tell them apart by content.
						String responseString = "{error:\"true\"}";
						if (back != null) {
							back.getInfo().put("info",
									responseString);
							back.run();
						} else {
							fireNotification(action, responseString);
						}

					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return finalParams;
			}
		};
		// First timeout of 30000 ms, with Volley's default retry count and backoff multiplier.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		getRequestQueue().add(postRequest);

	}

	// fillAfter keeps only the last drawn frame; the view's layout does not move. The callback, if
	// any, runs when the animation ends and must reposition the view itself.
	public static void applyAnimation(final PageView view, Animation animation,
			final ActionCallback aCallback) {
		animation.setFillAfter(true);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (aCallback != null) {
					aCallback.onComplete();
				}
			}
		});
		view.startAnimation(animation);
	}

	public static int returnOrientationWidth() {
		// At rotation 0 or 180 this returns the smaller screen dimension, otherwise the larger.
		// Example on 1080x1920: 1080 at rotation 0, 1920 at rotation 90.
		if (getRotation() == Surface.ROTATION_0 || getRotation() == Surface.ROTATION_180) {
			int h = BaseMethod.getScreenSize().x;
			if (BaseMethod.getScreenSize().x > BaseMethod.getScreenSize().y) {
				h = BaseMethod.getScreenSize().y;
			}
			return h;
		} else {
			int w = BaseMethod.getScreenSize().y;
			if (BaseMethod.getScreenSize().x > BaseMethod.getScreenSize().y) {
				w = BaseMethod.getScreenSize().x;
			}
			return w;
		}
	}

	// Slides the view by deltaX and deltaY pixels, then makes the move real by adding the deltas
	// to its margins and finally broadcasts action if it is non-null.
	public static void applyAnimation(final PageView view, final int deltaX,
			final int deltaY, int duration, final String action) {

		TranslateAnimation translateAnimation = new TranslateAnimation(0,
				deltaX, 0, deltaY);
		translateAnimation.setDuration(duration);
		translateAnimation.setFillAfter(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The kept transform is cleared first. Otherwise the fill-after offset would stack
				// on the new margins and the view would land at twice the delta.
				view.clearAnimation();
				// RelativeLayout params are tried first; any exception, such as a failed cast,
				// falls through to treating them as FrameLayout params.
				try {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
							.getLayoutParams();

					layoutParams.leftMargin += deltaX;
					layoutParams.topMargin += deltaY;
					view.setLayoutParams(layoutParams);
					((ViewGroup) view.getParent()).updateViewLayout(view,
							layoutParams);
				} catch (Exception e) {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view
							.getLayoutParams();
					layoutParams.leftMargin += deltaX;
					layoutParams.topMargin += deltaY;
					view.setLayoutParams(layoutParams);
					((ViewGroup) view.getParent()).updateViewLayout(view,
							layoutParams);
				}

				if (action != null) {
					// Listeners get the fixed no-data payload, because null is passed.
					BaseMethod.fireNotification(action, null);
				}
			}
		});
		view.startAnimation(translateAnimation);

	}

	public static ViewGroup getParentView(View view) {
		// Null for a detached view; a parent that is not a ViewGroup makes the cast throw.
		ViewGroup parent = (ViewGroup) view.getParent();

		return parent;
	}

	public static int getRotation() {
		WindowManager windowService = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		return windowService.getDefaultDisplay().getRotation();
	}

	// Only the Wi-Fi network type is checked; other connected networks give false.
	public static boolean checkIfWifi() {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi.isConnected()) {
			return true;
		}
		return false;
	}

	// Returns 32 lowercase hex digits. getBytes uses the platform default charset, and null comes
	// back only if MD5 is unavailable.
	public static String md5(String string) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(string.getBytes());
			return BaseMethod.bytesToHex(md.digest());

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Each byte becomes two lowercase digits, high nibble first; masking with 0x0f removes sign
	// extension. Example: byte -1 (0xff) gives "ff" and 0x0a gives "0a".
	public static String bytesToHex(byte[] b) {
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < b.length; j++) {
			buf.append(hexDigit[(b[j] >> 4) & 0x0f]);
			buf.append(hexDigit[b[j] & 0x0f]);
		}
		return buf.toString();
	}

	public static boolean isTabletDevice(Context context) {
		// A large or extra-large layout alone is not enough; the density must also be one of the
		// listed buckets, so other densities give false. When the layout is large, context must be
		// an Activity.
		boolean device_large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

		if (device_large) {
			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = (Activity) context;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			}
		}
		return false;
	}

	// A null title becomes empty. A null s1 gets a fixed label with no listener, which just
	// dismisses the dialog; a null s2 leaves out the negative button. The dialog cannot be
	// cancelled by back or an outside tap.
	public static AlertDialog newAlertDialog(String title, String msg,
			String s1, DialogInterface.OnClickListener l1, String s2,
			DialogInterface.OnClickListener l2) {
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(context,
					AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			if (title == null)
				title = "";
			if (title != null)
				builder.setTitle(title);
			if (msg != null)
				builder.setMessage(msg);
			if (s1 != null)
				builder.setPositiveButton(s1, l1);
			else
				builder.setPositiveButton("確定", null);
			if (s2 != null)
				builder.setNegativeButton(s2, l2);

			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			// The window starts unfocusable, takes the activity's system UI flags once shown, and
			// only then becomes focusable, so the dialog opens in the same bar state as the
			// activity.
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dialog.show();
			dialog.getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							((Activity) context).getWindow().getDecorView()
									.getSystemUiVisibility());
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			return dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	// A one-button dialog that uses the default positive label.
	public static AlertDialog newAlertDialog(String title, String msg) {
		return BaseMethod.newAlertDialog(title, msg, null, null, null, null);
	}

	// Disables the group and everything under it, but skips PageView children and their whole
	// subtrees, so nested pages keep their own state. enableChildrenView has no such skip and
	// re-enables nested pages too.
	public static void disableChildrenView(ViewGroup vg) {
		vg.setEnabled(false);
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof PageView) {
				continue;
			}
			if (v instanceof ViewGroup) {
				disableChildrenView((ViewGroup) v);
			} else {
				v.setEnabled(false);
			}
		}
	}

	public static void enableChildrenView(ViewGroup vg) {
		vg.setEnabled(true);
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup) {
				enableChildrenView((ViewGroup) v);
			} else {
				v.setEnabled(true);
			}
		}
	}

	public static void showProgressDialog(String str) {
		try {
			// Built once with the context of its first call, then reused, with the message
			// replaced on each call.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context,
						AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			}
			progressDialog.setMessage(str);
			progressDialog.setCancelable(false);
			// Same focus sequence as newAlertDialog, so the progress dialog keeps the activity's
			// system UI state.
			progressDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			progressDialog.show();
			progressDialog
					.getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							((Activity) context).getWindow().getDecorView()
									.getSystemUiVisibility());
			progressDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		} catch (Exception e) {
			Log.e("provision", e.getMessage(), e);
		}

	}

	public static void hideProgressDialog() {
		// The instance is kept after dismiss, so the next showProgressDialog shows it again.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

	}

	// Sets absolute pixel margins without scaling; the view must have RelativeLayout params or the
	// cast throws.
	public static void updatePosition(PageView pageView, int left, int top) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pageView
				.getLayoutParams();
		layoutParams.leftMargin = left;
		layoutParams.topMargin = top;
		pageView.setLayoutParams(layoutParams);
	}

	// Fixed broadcast names, sent with the no-data payload, that listeners use to show or hide a
	// loading state.
	public static void paymentLoading() {
		fireNotification("paymentView_loading", null);
	}

	public static void paymentLoadEnd() {
		fireNotification("paymentView_loadEnd", null);
	}

	public static boolean isDefaultLandscape() {
		// True when the device's natural orientation is landscape: the screen is taller than wide
		// at rotation 90 or 270, or wider than tall at 0 or 180. Example: 1280x800 at rotation 0
		// gives true.
		if (BaseMethod.getRotation() == Surface.ROTATION_90 || BaseMethod.getRotation() == Surface.ROTATION_270) {
			if (BaseMethod.getScreenSize().x < BaseMethod.getScreenSize().y)
				return true;
		} else if (BaseMethod.getRotation() == Surface.ROTATION_0
				|| BaseMethod.getRotation() == Surface.ROTATION_180) {
			if (BaseMethod.getScreenSize().x > BaseMethod.getScreenSize().y)
				return true;
		}
		return false;
	}

	public static void applyAlphaAnimation(View view, float from_alpha,
			float to_alpha, int duration) {
		// fillAfter keeps the final alpha on screen after the animation ends.
		AlphaAnimation alpha = new AlphaAnimation(from_alpha, to_alpha);
		alpha.setDuration(duration);
		alpha.setFillAfter(true);
		view.startAnimation(alpha);
	}

	public static int colorWithAlpha(int r, int g, int b, float alpha) {
		// Alpha from 0 to 1 maps onto 0 to 255 with truncation: 0.5 gives 127.
		return Color.argb((int) (255 * alpha), r, g, b);
	}

	// Appends a row made of an image named index_acc, a read-only single-line field showing the
	// session user ID, and a logout button that calls GameProxy.logout.
	public static void initAccountField(final EditText editText, int imgWidth,
			LinearLayout view) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(initLinearLayoutParams(-1, -2, 0, 0, 0, 0));
		linearLayout.setPadding(BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5));

		RelativeLayout imgRelativeLayout = new RelativeLayout(context);
		imgRelativeLayout.setLayoutParams(initLayoutParams(-1, -2, 0, 0, 0, 0));
		ImageView img = new ImageView(context);
		img.setImageResource(BaseMethod.getDrawable("index_acc"));
		img.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod
				.getScaleSize(imgWidth), BaseMethod.getScaleSize(35)));
		imgRelativeLayout.addView(img);
		linearLayout.addView(imgRelativeLayout);

		RelativeLayout fContainer = new RelativeLayout(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(233), -2);
		fContainer.setLayoutParams(params);
		// The margin is set after setLayoutParams, but the view holds the same params object, so
		// the change still applies at layout.
		params.leftMargin = BaseMethod.getScaleSize(35);

		EditText accountField = new EditText(context);
		accountField.setSingleLine();
		accountField.setText(Session.getUserId());
		accountField.setBackgroundColor(0);
		accountField.setTextSize(14);
		accountField.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod
				.getScaleSize(190), -2));
		accountField.setEnabled(false);

		accountField.setPadding(BaseMethod.getScaleSize(8),
				BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8),
				BaseMethod.getScaleSize(7));
		final RelativeLayout logout = new RelativeLayout(context);
		RelativeLayout.LayoutParams logoutParams = new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(40), BaseMethod.getScaleSize(31));
		logoutParams.leftMargin = BaseMethod.getScaleSize(195);
		logoutParams.topMargin = BaseMethod.getScaleSize(2);
		logout.setLayoutParams(logoutParams);
		logout.setClickable(true);
		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GameProxy.logout();
			}
		});
		ImageView logoutIMG = new ImageView(context);
		logoutIMG.setImageResource(BaseMethod.getDrawable("btn_logout"));
		logout.addView(logoutIMG);
		fContainer.addView(logout);

		fContainer.addView(accountField);

		imgRelativeLayout.addView(fContainer);
		view.addView(linearLayout);

	}

	public static void inputField(int img_drawable_id, int img_width,
			EditText editText, boolean isSecret, LinearLayout view, int fieldWidth) {
		BaseMethod.inputMobileField(img_drawable_id, img_width, editText,
				isSecret, view, fieldWidth, null);
	}

	// Appends a row made of an icon, an optional extra layout stacked over it, and a single-line
	// field laid on top. A null editText gets a fresh field that only the built row holds.
	public static void inputMobileField(int img_drawable_id, int img_width,
			EditText editText, boolean isSecret, LinearLayout view, int fieldWidth,
			RelativeLayout layout) {

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(initLinearLayoutParams(-1, -2, 0, 0, 0, 0));
		linearLayout.setPadding(BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5));

		RelativeLayout imgRelativeLayout = new RelativeLayout(context);
		imgRelativeLayout.setLayoutParams(initLayoutParams(-1, -2, 0, 0, 0, 0));
		ImageView img = new ImageView(context);
		img.setImageResource(img_drawable_id);
		img.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod
				.getScaleSize(img_width), BaseMethod.getScaleSize(35)));
		imgRelativeLayout.addView(img);
		linearLayout.addView(imgRelativeLayout);
		// The extra layout is added after the image and before the field container, so it draws
		// above the icon and below the field.
		if (layout != null) {
			imgRelativeLayout.addView(layout);
		}

		RelativeLayout fContainer = new RelativeLayout(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(fieldWidth), -2);
		fContainer.setLayoutParams(params);
		int offset = 0;
		// img's width already equals the scaled img_width, so both halves shrink by the same
		// amount. Example: img_width 300 and fieldWidth 200 at density 2 give 600 and 400 px, so the
		// offset is 100 + 100 = 200 px and the field ends at the image's right edge.
		offset = (BaseMethod.getScaleSize(img_width) - params.width) / 2
				+ (img.getLayoutParams().width - params.width) / 2;
		params.leftMargin = offset;
		if (editText == null) {
			editText = new EditText(context);
		}
		editText.setSingleLine();
		editText.setBackgroundColor(0);
		editText.setTextSize(14);
		editText.setPadding(BaseMethod.getScaleSize(8),
				BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8),
				BaseMethod.getScaleSize(7));
		// Masks the input with the platform password transformation.
		if (isSecret) {
			editText.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
		// The field fills the width of its container, so the fieldWidth argument sets its width.
		editText.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
		fContainer.addView(editText);
		imgRelativeLayout.addView(fContainer);

		view.addView(linearLayout);

	}

	// The image itself acts as the button. The returned row has already been added to view.
	public static LinearLayout initButton(int img_drawable_id, int img_width,
			View.OnClickListener onClickListener, LinearLayout view) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(initLinearLayoutParams(-1, -2, 0, 0, 0, 0));
		linearLayout.setPadding(BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5));

		RelativeLayout imgRelativeLayout = new RelativeLayout(context);
		imgRelativeLayout.setLayoutParams(initLayoutParams(-1, -2, 0, 0, 0, 0));
		ImageView img = new ImageView(context);
		img.setImageResource(img_drawable_id);
		img.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod
				.getScaleSize(img_width), BaseMethod.getScaleSize(35)));
		imgRelativeLayout.addView(img);
		linearLayout.addView(imgRelativeLayout);
		if (onClickListener != null) {
			img.setOnClickListener(onClickListener);
		}

		view.addView(linearLayout);
		return linearLayout;
	}

	// Slides from out to the left and adds to to the same parent right away, without waiting for
	// the animation. Neither page is pushed onto or popped from viewStack here.
	public static void openView(final PageView from, PageView to) {
		applyAnimation(from, AnimationUtils.loadAnimation(context,
				getAnim("out_to_left")), new ActionCallback() {
			@Override
			public void onComplete() {
				RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) from
						.getLayoutParams();
				// The fill-after frame only draws the page off-screen, so its margin is moved one
				// screen width left to keep it out of layout. Example: 1080 gives leftMargin
				// -1080.
				layoutParams.leftMargin = -returnOrientationWidth();
				from.setLayoutParams(layoutParams);
			}
		});
		ViewGroup viewParent = (ViewGroup) from.getParent();
		viewParent.addView(to);
	}

	// The greeting embeds the current session user ID.
	public static void showLoginMessage() {
		GameProxy.showFloatingMessage("歡迎你！" + Session.getUserId() + "！");
	}

	// Hides the keyboard by setting the window's soft-input mode; context must be an Activity.
	public static void hideKeyboard() {
		((Activity) context).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	// True only if some service answers the billing bind intent limited to package
	// com.android.vending. A null or empty result, or any exception, gives false.
	public static boolean isGooglePlayInstalled(Context context) {
		boolean isInstalled = false;
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		try {
			PackageManager pm = context.getPackageManager();
			if (pm.queryIntentServices(serviceIntent, 0) != null
					&& !pm.queryIntentServices(serviceIntent, 0).isEmpty()) {
				isInstalled = true;
			}
		} catch (Exception e) {
			Log.e("iap", e.getMessage(), e);
		}
		return isInstalled;
	}

	// Shares one Gson across callers; the field is already set when the class loads.
	public static Gson getGson() {
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}

	public static void toast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	// Unregisters every value in the map but leaves the map, allReceivers and receiverList
	// untouched, so those lists may still name these receivers.
	public static void removeReceivers(Map<String, BroadcastReceiver> receiverMap) {
		Iterator<BroadcastReceiver> iterator = receiverMap.values().iterator();
		while (iterator.hasNext()) {
			BroadcastReceiver receiver = iterator.next();
			BaseMethod.getLocalBroadcastManager()
					.unregisterReceiver(receiver);
		}
	}

	// Works like the action-based translate, but runs on a hardware layer during the animation and
	// calls apiCallBack at the end without filling its info map.
	public static void applyAnimationWithCallback(final PageView view,
			final int deltaX, final int deltaY, int duration,
			final ApiCallBack apiCallBack) {

		TranslateAnimation translateAnimation = new TranslateAnimation(0,
				deltaX, 0, deltaY);
		translateAnimation.setDuration(duration);
		translateAnimation.setFillAfter(true);
		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The hardware layer is dropped as soon as the animation ends.
				view.setLayerType(View.LAYER_TYPE_NONE, null);
				// Cleared before the margins move, so the kept transform does not double the
				// offset.
				view.clearAnimation();
				try {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
							.getLayoutParams();

					layoutParams.leftMargin += deltaX;
					layoutParams.topMargin += deltaY;
					view.setLayoutParams(layoutParams);
					((ViewGroup) view.getParent()).updateViewLayout(view,
							layoutParams);
				} catch (Exception e) {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view
							.getLayoutParams();
					layoutParams.leftMargin += deltaX;
					layoutParams.topMargin += deltaY;
					view.setLayoutParams(layoutParams);
					((ViewGroup) view.getParent()).updateViewLayout(view,
							layoutParams);
				}

				if (apiCallBack != null) {
					apiCallBack.run();
				}
			}
		});
		view.startAnimation(translateAnimation);
	}

	// Returns the handler bound to the Looper of the thread that loaded this class.
	public static Handler getMainUiHandler() {
		return mainUiHandler;
	}

}
