package com.fenranix.lib;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id through Google Play services. Blocking, so call it off the main
 * thread.
 */
public class AdvertisingIdProvider {

	private final Context context;

	private AdvertisingIdProvider(Context context) {
		this.context = context;
	}

	public static AdvertisingIdProvider from(Context context) {
		return new AdvertisingIdProvider(context);
	}

	public String getAdvertisingId() throws Exception {
		return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
	}

}
