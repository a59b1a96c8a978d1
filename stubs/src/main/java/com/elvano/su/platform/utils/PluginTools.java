// Stand-in for the aggregator framework's plug-in services (the host): records each login parameter
// a plug-in sends for verification (loginParams), and issues order ids made from the product id and
// a counter, with the price the host put in the game data under "productprice".
package com.elvano.su.platform.utils;

import com.mellerel.framework.data.GameData;
import com.mellerel.framework.util.MelleRelLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginTools {
	public static final List<JSONObject> loginParams = Collections.synchronizedList(new ArrayList<JSONObject>());
	private static int orderCount;

	public static void loginVerify(String msg, JSONObject loginParam) {
		MelleRelLog.d("PluginTools", "loginVerify " + loginParam);
		loginParams.add(loginParam);
	}

	public static void getOrderId(String jarName, int payType, int webChargeType, String pid, String productName,
			String callbackInfo, GameData gameData, BaseTools.IOrderIdSuccessCallBack callBack) {
		String orderId = pid + "-" + (++orderCount);
		String money = gameData.getData("productprice", "");
		MelleRelLog.d("PluginTools", "getOrderId " + jarName + " " + productName + " " + callbackInfo + " -> " + orderId + " " + money);
		callBack.onSuccess(money, orderId);
	}
}
