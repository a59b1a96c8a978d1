// Stand-in for the aggregator framework's tools (the host): the order id callback that PluginTools.getOrderId answers.
package com.elvano.su.platform.utils;

public class BaseTools {
	public interface IOrderIdSuccessCallBack {
		void onSuccess(String productPriceMoney, String orderId);
	}
}
