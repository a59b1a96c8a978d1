/*
 * Builds small JSON strings for callback events by putting an "eventname" key and a few fixed
 * fields into a new org.json JSONObject and returning its text. The methods share no state, and
 * each returns an empty string if building throws JSONException.
 */
package com.elvano.unity3d;

import org.json.JSONException;
import org.json.JSONObject;

public class YzUtils {
	/**
	 * Writes the keys eventname, code and msg; each overload below adds one more key.
	 */
	public static String getCallBackJson(String eventName, int errorCode, String errorMsg){
		String json="";
		try {
			JSONObject beanObject=new JSONObject();
			beanObject.put("eventname", eventName);
			beanObject.put("code", errorCode);
			beanObject.put("msg", errorMsg);
			json= beanObject.toString();
		} catch (JSONException e) {
		}
     	return json;
	}
	
	public static String getCallBackJson(String eventName, int errorCode, String errorMsg, String orderId){
		String json="";
		try {
			JSONObject beanObject=new JSONObject();
			beanObject.put("eventname", eventName);
			beanObject.put("code", errorCode);
			beanObject.put("msg", errorMsg);
			beanObject.put("orderId", orderId);
			json= beanObject.toString();
		} catch (JSONException e) {
		}
     	return json;
	}
	
	/**
	 * An int last argument selects this overload over the orderId one, and that value is written
	 * under "type".
	 */
	public static String getCallBackJson(String eventName, int errorCode, String errorMsg, int type){
		String json="";
		try {
			JSONObject beanObject=new JSONObject();
			beanObject.put("eventname", eventName);
			beanObject.put("code", errorCode);
			beanObject.put("msg", errorMsg);
			beanObject.put("type", type);
			json= beanObject.toString();
		} catch (JSONException e) {
		}
     	return json;
	}

	/**
	 * functionName comes second in the parameters, and this string-string-int-string order keeps
	 * the overload apart from the orderId one.
	 */
	public static String getCallBackJson(String eventName,String functionName, int errorCode, String errorMsg){
		String json="";
		try {
			JSONObject beanObject=new JSONObject();
			beanObject.put("eventname", eventName);
			beanObject.put("code", errorCode);
			beanObject.put("msg", errorMsg);
			beanObject.put("functionName", functionName);
			json= beanObject.toString();
		} catch (JSONException e) {
		}
     	return json;
	}

	public static String generateCallBackJson(String moduleName, String funcName, String result){
		String json="";
		try {
			JSONObject beanObject=new JSONObject();
			// The event name is fixed here rather than passed in.
			beanObject.put("eventname", "oncallback");
			beanObject.put("moduleName", moduleName);
			beanObject.put("funcName", funcName);
			// The result is stored as a string value, so JSON text passed in arrives escaped, not
			// as a nested object.
			beanObject.put("result", result);
			json= beanObject.toString();
		} catch (JSONException e) {
		}
     	return json;
	}

	public static String generateH5SDKCallBackJson(String eventName, String h5RawJson){
		String json="";
		try {
			JSONObject beanObject=new JSONObject();
			beanObject.put("eventname", eventName);
			// The raw text is likewise kept as one string field.
			beanObject.put("h5RawJson", h5RawJson);
			json= beanObject.toString();
		} catch (JSONException e) {
		}
     	return json;
	}
}
