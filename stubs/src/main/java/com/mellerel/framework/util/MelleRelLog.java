// Stand-in for the aggregator framework's logger (the host): hands on to android.util.Log.
package com.mellerel.framework.util;

import android.util.Log;

public class MelleRelLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
