/*
 * Checks the JSON YzUtils builds for callbacks. getCallBackJson writes eventname, code and msg,
 * leaving msg out when it is null, and its overloads add orderId for a string, type for an int, or
 * functionName. generateCallBackJson uses the event name oncallback and keeps the result as a raw
 * string.
 */
package com.elvano.sun1;

import static com.elvano.unity3d.YzUtils.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class YzUtilsTest {
	@Test
	public void callbackJson() throws Exception {
		// Quotes in the message must come back unchanged, so they are escaped in the JSON.
		JSONObject j = new JSONObject(getCallBackJson("login", 0, "ok \"quoted\""));
		assertEquals("login", j.getString("eventname"));
		assertEquals(0, j.getInt("code"));
		assertEquals("ok \"quoted\"", j.getString("msg"));
		assertFalse(new JSONObject(getCallBackJson("login", -1, null)).has("msg"));

		assertEquals("order-9", new JSONObject(getCallBackJson("pay", 1, "paid", "order-9")).getString("orderId"));
		j = new JSONObject(getCallBackJson("pay", 2, "fail", 3));
		assertEquals(3, j.getInt("type"));
		assertEquals(2, j.getInt("code"));
		j = new JSONObject(getCallBackJson("share", "onShare", 4, "done"));
		assertEquals("onShare", j.getString("functionName"));
		assertEquals(4, j.getInt("code"));
		assertEquals("done", j.getString("msg"));

		j = new JSONObject(generateCallBackJson("ad", "show", "{\"ok\":true}"));
		assertEquals("oncallback", j.getString("eventname"));
		assertEquals("ad", j.getString("moduleName"));
		assertEquals("show", j.getString("funcName"));
		assertEquals("{\"ok\":true}", j.getString("result"));
		assertEquals("{\"a\":1}", new JSONObject(generateH5SDKCallBackJson("h5", "{\"a\":1}")).getString("h5RawJson"));
	}
}
