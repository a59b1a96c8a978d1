/*
 * X509 trust manager whose client and server checks accept every certificate chain without
 * inspecting it, plus a static helper that installs it for the whole process. trustAllHosts builds
 * a TLS SSLContext around this manager and sets its socket factory as the HttpsURLConnection
 * default, so HTTPS connections opened afterwards that way use it.
 */
package com.fenranix.lib;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

	/**
	 * Returned as the accepted issuer list, so no specific issuer is advertised.
	 */
	private static final X509Certificate[] EMPTY_CERTS = new X509Certificate[0];

	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return EMPTY_CERTS;
	}

	public static void trustAllHosts() {
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		HttpsURLConnection.setDefaultSSLSocketFactory(sc
				.getSocketFactory());
	}

}
