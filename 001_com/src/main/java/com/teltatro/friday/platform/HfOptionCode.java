/*
 * Constants shared by the payment client code and the platform app it launches: result codes, the
 * request code for the launch, and the intent extra keys that carry product fields.
 */
package com.teltatro.friday.platform;

public class HfOptionCode {
	public static final int HF_PLATFORM_SUCCESS = 0;
	/**
	 * HfPlatform starts the platform activity under this request code (10001 in decimal).
	 */
	public static final int HF_PLATFORM_REQUEST_CODE = 0x2711;
	public static final int HF_PLATFORM_PAY_FAILURE = -10001;
	public static final int HF_PLATFORM_PAY_CANCEL = -10002;
	
	
	/**
	 * 各參數所對應資料型態
	 * name	    :	String
	 * price	:	double
	 * id	    :	String
	 * info		: 	String
	 * icon		: 	String
	 */
	public static final String HF_PLATFORM_COMMODITY_NAME = "product_name";
	/**
	 * Read with getDoubleExtra and a default of -1, so a missing price fails checkPlatformInfo.
	 */
	public static final String HF_PLATFORM_COMMODITY_PRICE = "product_price";
	public static final String HF_PLATFORM_COMMODITY_ID = "product_id";
	public static final String HF_PLATFORM_COMMODITY_INFO = "product_info";
	public static final String HF_PLATFORM_COMMODITY_ICON = "product_icon";
	public static final String HF_PLATFORM_ORDER_RESULT = "order_result";
	/**
	 * Only the extra's presence counts for ispPrepaid, not its value.
	 */
	public static final String HF_PLATFORM_PREPAID_ACTION = "action_prepaid";
	public static final String HF_PLATFORM_CUST_ID = "cust_id";
}
