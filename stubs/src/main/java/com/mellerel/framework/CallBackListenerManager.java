// Stand-in for the aggregator framework's result sink (the host): logs each result a plug-in reports
// and records it in results as "<method> <code>[ <code>]", e.g. "callLogoutResult 1 109".
package com.mellerel.framework;

import com.mellerel.framework.util.MelleRelLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallBackListenerManager {
	private static final CallBackListenerManager instance = new CallBackListenerManager();
	public final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	public static CallBackListenerManager getInstance() {
		return instance;
	}

	private void record(String method, String msg, String codes) {
		MelleRelLog.d("CallBackListenerManager", method + " " + codes + " msg=" + msg);
		results.add(method + " " + codes);
	}

	public void callPlatformInitResult(String msg, int code) {
		record("callPlatformInitResult", msg, String.valueOf(code));
	}

	public void callCheckVersionResult(String msg, int code, int state) {
		record("callCheckVersionResult", msg, code + " " + state);
	}

	public void callPayResult(String msg, int code) {
		record("callPayResult", msg, String.valueOf(code));
	}

	public void callLogoutResult(String msg, int code, int state) {
		record("callLogoutResult", msg, code + " " + state);
	}

	public void callExitGameResult(String msg, int code) {
		record("callExitGameResult", msg, String.valueOf(code));
	}
}
