// Stand-in for the Google in-app billing helper (billing service): a purchase (sku, purchase data JSON, signature).
package android.a.a;

public class g {
	private final String sku;
	private final String data;
	private final String signature;

	g(String sku, String data, String signature) {
		this.sku = sku;
		this.data = data;
		this.signature = signature;
	}

	public String b() {
		return sku;
	}

	public String d() {
		return data;
	}

	public String e() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase:" + data;
	}
}
