// Stand-in for the Google in-app billing helper (billing service). Setup answers on the main looper, as the
// service connection does; every other listener is called at once, on the caller's thread. Setup succeeds; nothing is owned and a purchase is refused as unpaid unless a test's own
// call (setOwned, setPurchasable) says otherwise. A purchase let through is owned until it is consumed.
package android.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class d {
	public interface d_2 {
		void a(android.a.a.e result);
	}

	public interface e {
		void a(android.a.a.e result, f inventory);
	}

	public interface a_2 {
		void a(g purchase, android.a.a.e result);
	}

	public interface c {
		void a(android.a.a.e result, g purchase);
	}

	private static final Map<String, g> owned = new HashMap<String, g>();
	private static boolean purchasable;
	private static final android.a.a.e OK = new android.a.a.e(0, "OK");
	private boolean connected;
	private boolean debug;
	private int requestCode = -1;

	/**
	 * Both arguments are ignored, so no key is kept for checking purchase signatures.
	 */
	public d(Context context, String publicKey) {
	}

	public static void setOwned(String sku, String payload) {
		owned.put(sku, purchase(sku, payload));
	}

	public static void setPurchasable(boolean value) {
		purchasable = value;
	}

	public void a(boolean debug) {
		this.debug = debug;
	}

	public void a(final d_2 listener) {
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.a(OK);
			}
		});
	}

	public void setupService(d_2 listener) {
		a(listener);
	}

	public void startSetup(e listener) {
		connected = true;
		a(listener);
	}

	public void a(e listener) {
		check();
		log("query: " + owned.keySet());
		listener.a(OK, new f(owned));
	}

	public void a(g purchase, a_2 listener) {
		check();
		boolean had = owned.remove(purchase.b()) != null;
		log("consume " + purchase.b() + ": " + had);
		listener.a(purchase, had ? OK : new android.a.a.e(8, "Item not owned"));
	}

	public void a(Activity activity, String sku, int requestCode, c listener, String payload) {
		check();
		this.requestCode = requestCode;
		log("purchase " + sku + ": " + purchasable);
		if (!purchasable) listener.a(new android.a.a.e(6, "Unpaid: the purchase did not go through"), null);
		else if (owned.containsKey(sku)) listener.a(new android.a.a.e(7, "Item already owned"), null);
		else {
			g p = purchase(sku, payload);
			owned.put(sku, p);
			listener.a(OK, p);
		}
	}

	public boolean isBusy() throws RemoteException {
		if (!connected) throw new RemoteException("Billing service not connected");
		return false;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode) return false;
		this.requestCode = -1;
		return true;
	}

	public void dispose() {
		connected = false;
		requestCode = -1;
	}

	private void check() {
		if (!connected) throw new IllegalStateException("Billing service not connected");
	}

	private void log(String message) {
		if (debug) Log.d("billing", message);
	}

	private static g purchase(String sku, String payload) {
		String data = "{\"orderId\":" + JSONObject.quote("GPA." + UUID.randomUUID()) + ",\"productId\":" + JSONObject.quote(sku)
				+ ",\"purchaseTime\":" + System.currentTimeMillis() + ",\"developerPayload\":" + JSONObject.quote(payload) + "}";
		try {
			// The signature is Base64 of the data's SHA-256 with no key; a Google Play purchase
			// signature is made with the app's key and checked with its public key, so a check
			// done that way rejects these.
			return new g(sku, data, android.a.a.a_2.a(MessageDigest.getInstance("SHA-256").digest(data.getBytes())));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
