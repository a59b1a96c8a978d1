// Stand-in for the Unity engine's player: the current activity and the Java-to-Unity messages,
// which it logs and records in sentMessages as {object, method, message}.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String obj, String method, String msg) {
		Log.i("UnityPlayer", "UnitySendMessage " + obj + "." + method + ": " + msg);
		sentMessages.add(new String[] { obj, method, msg });
	}
}
