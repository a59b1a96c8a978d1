// Stand-in for the Google in-app billing helper (billing service): Base64 of a purchase payload.
package android.a.a;

import android.util.Base64;

public class a_2 {
	public static String a(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
