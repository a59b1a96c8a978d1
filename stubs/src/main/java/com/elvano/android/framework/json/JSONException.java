// Stand-in for the aggregator framework's JSON exception (the host): the platform's org.json one.
package com.elvano.android.framework.json;

public class JSONException extends org.json.JSONException {
	public JSONException(String message) {
		super(message);
	}
}
