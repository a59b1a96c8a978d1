// Stand-in for the crash reporter's Unity agent: keeps and logs the log switch it is given.
package com.tencent.bugly.agent;

import android.util.Log;

public class GameAgent {
	public static boolean logEnable;

	public static void setLogEnable(boolean enable) {
		logEnable = enable;
		Log.i("GameAgent", "setLogEnable " + enable);
	}
}
