/*
 * Null-safe emptiness check: true for null or a zero-length string.
 */
package com.teltatro.friday.platform.utils;

public class HfStringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

}
