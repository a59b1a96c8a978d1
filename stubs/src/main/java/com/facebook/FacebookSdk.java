// Stand-in for the Facebook SDK (sign-in service): initialisation and the application id.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static boolean initialized;
	private static String applicationId;

	public static void sdkInitialize(Context context) {
		initialized = context != null;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void setApplicationId(String id) {
		applicationId = id;
	}
}
