// Stand-in for the aggregator framework's log switch (the host): whether error logs are allowed.
package com.elvano.android.framework.util;

public class LogUtils {
	public static boolean allowE;
}
