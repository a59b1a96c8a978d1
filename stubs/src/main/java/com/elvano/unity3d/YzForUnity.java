// Stand-in for the aggregator framework's Unity bridge (the host): logs each call the game's activity
// forwards and records its name in calls (e.g. "init", "onResume").
package com.elvano.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YzForUnity {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static boolean openLog;

	private static void record(String call) {
		Log.d("YzForUnity", call);
		calls.add(call);
	}

	public static void init(Activity activity, int urlType) {
		record("init");
	}

	public static void initAd(Activity activity, int urlType) {
		record("initAd");
	}

	public static void isOpenLog(boolean open) {
		openLog = open;
		record("isOpenLog");
	}

	public static void onStart() {
		record("onStart");
	}

	public static void onRestart() {
		record("onRestart");
	}

	public static void onResume() {
		record("onResume");
	}

	public static void onPause() {
		record("onPause");
	}

	public static void onStop() {
		record("onStop");
	}

	public static void onDestroy() {
		record("onDestroy");
	}

	public static void onSaveInstanceState(Bundle outState) {
		record("onSaveInstanceState");
	}

	public static void onConfigurationChanged(Configuration config) {
		record("onConfigurationChanged");
	}

	public static void onNewIntent(Intent intent) {
		record("onNewIntent");
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		record("onActivityResult " + requestCode + " " + resultCode);
	}
}
