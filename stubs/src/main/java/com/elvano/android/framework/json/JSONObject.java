// Stand-in for the aggregator framework's JSON object (the host): the platform's org.json one,
// whose put throws the framework's JSONException.
package com.elvano.android.framework.json;

public class JSONObject extends org.json.JSONObject {
	@Override
	public JSONObject put(String name, int value) throws JSONException {
		try {
			super.put(name, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}
}
