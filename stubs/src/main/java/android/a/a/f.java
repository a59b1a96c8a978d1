// Stand-in for the Google in-app billing helper (billing service): the owned purchases, by sku.
package android.a.a;

import java.util.HashMap;
import java.util.Map;

public class f {
	private final Map<String, g> purchases;

	f(Map<String, g> purchases) {
		this.purchases = new HashMap<String, g>(purchases);
	}

	public boolean b(String sku) {
		return purchases.containsKey(sku);
	}

	public g a(String sku) {
		return purchases.get(sku);
	}
}
