/*
 * Checks that TrustAllManager.trustAllHosts lets HttpsURLConnection reach a loopback HTTPS server
 * with a self-signed certificate: the same request fails its handshake before the call and answers
 * 204 after it.
 */
package com.fenranix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

public class TrustAllManagerTest {
	/**
	 * Must match the -storepass and -keypass given to keytool.
	 */
	private static final char[] PASS = "secret".toCharArray();

	@Test
	public void trustAllHostsAcceptsASelfSignedLoopbackServer() throws Exception {
		File store = File.createTempFile("self-signed", ".p12");
		// Deleted so keytool creates the keystore itself instead of reading the empty temporary
		// file.
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "host", "-keyalg", "RSA", "-dname",
				"CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, PASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASS);
		SSLContext serverTls = SSLContext.getInstance("TLS");
		serverTls.init(kmf.getKeyManagers(), null, null);

		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
		server.createContext("/", exchange -> {
			// Status 204 with a length of -1 sends no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		// Restored in finally so the default factory set during the test does not carry into later
		// tests in the same JVM.
		SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
		URL url = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			try {
				((HttpsURLConnection) url.openConnection()).getResponseCode();
				fail("a self-signed certificate is trusted before the call");
			} catch (SSLHandshakeException expected) {
			}
			TrustAllManager.trustAllHosts();
			assertEquals(204, ((HttpsURLConnection) url.openConnection()).getResponseCode());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(platform);
			server.stop(0);
			store.delete();
		}
	}
}
