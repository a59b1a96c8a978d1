package com.teltatro.friday.platform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.teltatro.friday.platform.utils.HfStringUtils;
import com.teltatro.friday.platform.utils.HfXmlParserUtils;

/**
 * Developers may get an object of this class and use function to buy products.
 */
public class HfPlatform {
	private String mClientId;
	/**
	 * There is one shared instance. Every getInstance call overwrites the static flags below, so
	 * the last caller's sample and simulator choice applies to all later buy and prepaid calls.
	 */
	static private HfPlatform platform = null;
	static private boolean mIsSample = false;
	static private boolean mIsSim = false;
	/**
	 * Stays null until setResource is called. Until then getClient returns null and no client_id
	 * extra is sent.
	 */
	private Integer mResourceId;
	
	public static HfPlatform getInstance() {
		// This always sets sample mode to false but leaves the simulator flag unchanged.
		return getInstance(false);
	}
	
	/**
	 * @param isSample true to open the sample app instead of the platform app.
	 */
	public static synchronized HfPlatform getInstance(boolean isSample) {
		mIsSample = isSample;
		if(platform == null)
			platform = new HfPlatform();
		return platform;
	}

	/**
	 * Get the shared object of HfPlatform.
	 * @param isSample true to open the sample app instead of the platform app.
	 * @param isSimulator true to use the simulator action.
	 * @return The shared object of HfPlatform.
	 */
	public static synchronized HfPlatform getInstance(boolean isSample, boolean isSimulator) {
		mIsSample = isSample;
		mIsSim = isSimulator;
		if(platform == null)
			platform = new HfPlatform();
		return platform;
	}
	

	/**
	 * Set resource id of sdk resource, like client id.
	 * @param rid resource id of cilent id
	 */
	public void setResource(int rid) {
		mResourceId = rid;
	}
	
	/**
	 * Check resource id.
	 * @return true if have resource id, otherwise return false.
	 */
	public boolean haveResource() {
		if (mResourceId != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Check requirement product info from intent, if intent doesn't have
	 * defined. And set {@code info}'s members by intent extended string.
	 * 
	 * @param intent
	 *            Intent of client.
	 * @param info
	 *            Output data from client.
	 * @return If basic variables of product are not enough return false,
	 *         otherwise return true.
	 */
	public boolean checkPlatformInfo(Intent intent, HfPayInfo info) {
		// Every field is checked rather than stopping at the first failure, so each problem gets
		// logged. For a field that fails, info keeps its old value.
		final String tag = "check platform info";
		boolean isFineInfo = true;
		
		if (info == null)
			info = new HfPayInfo();
		
		if (intent == null) {
			Log.w(tag, "Intent is nullable");
			return false;
		}
		final String packageName = intent.getStringExtra("package_name");
		final String appVersion = intent.getStringExtra("app_version");
		// The non-short-circuit or evaluates both checks; if either extra is empty, the info is
		// invalid.
		if (HfStringUtils.isEmpty(packageName) | HfStringUtils.isEmpty(appVersion)) {
			Log.w(tag, "Product project have some error!");
			isFineInfo = false;
		}
		
		final String productName = intent
				.getStringExtra(HfOptionCode.HF_PLATFORM_COMMODITY_NAME);
		if (HfStringUtils.isEmpty(productName)) {
			Log.w(tag, "Product name is empty");
			isFineInfo = false;
		} else
			info.setProductName(productName);
		
		final double productPrice = intent.getDoubleExtra(
				HfOptionCode.HF_PLATFORM_COMMODITY_PRICE, -1);
		// Zero passes. Only a negative price fails, including a missing extra, which reads as -1.
		if (productPrice < 0) {
			Log.w(tag, "Product price must greater than 0");
			isFineInfo = false;
		} else
			info.setProductPrice(productPrice);
		
		final String productId = intent
				.getStringExtra(HfOptionCode.HF_PLATFORM_COMMODITY_ID);
		if (HfStringUtils.isEmpty(productId)) {
			Log.w(tag, "Product id is empty");
			isFineInfo = false;
		} else {
			info.setProductId(productId);
			info.setSerial(productId);
		}

		final String productDescription = intent
				.getStringExtra(HfOptionCode.HF_PLATFORM_COMMODITY_INFO);
		// The description may be empty but not null, and it may have at most 15 characters.
		if (productDescription == null) {
			Log.w(tag, "Product description is nullable");
			isFineInfo = false;
		} else if (productDescription.length() > 15) {
			Log.w(tag,
					"String length of product description can't more than 15");
			isFineInfo = false;
		} else {
			info.setProductDesc(productDescription);
		}
		
		final String productImage = intent
				.getStringExtra(HfOptionCode.HF_PLATFORM_COMMODITY_ICON);
		// Image and cust id are optional and never change the result.
		if (productImage != null) {
			info.setProductImage(productImage);
		}
		
		final String custId = intent
				.getStringExtra(HfOptionCode.HF_PLATFORM_CUST_ID);
		if (custId != null) {
			info.setCustId(custId);
		}

		return isFineInfo;
	}
	
	/**
	 * Query isp is provide platform prepaid.
	 * 
	 * @return true is provide.
	 */
	public boolean ispPrepaid(Intent intent){
		// Only the presence of the extra matters, so any value counts, even "false".
		if(intent.getStringExtra(HfOptionCode.HF_PLATFORM_PREPAID_ACTION) != null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Using this method as beginning for buying process.
	 * 
	 * @param info
	 *            information of product.
	 * @param act
	 *            An activity context.
	 */
	public void buy(HfPayInfo info, Activity act) {
		Intent launchIntent = null;
		// This launch intent only shows whether the target app is installed. The activity actually
		// started is chosen by the action set in goActivity.
		if(mIsSample){
			launchIntent = act.getPackageManager().getLaunchIntentForPackage("com.teltatro.sdk.sample");
		}else{
			launchIntent = act.getPackageManager().getLaunchIntentForPackage("com.dragon.android.teltatro");
		}
		
		if (launchIntent != null) {
			// The client id is read from the resource again on every call, so a new setResource
			// value takes effect on the next request.
			mClientId = getClient(act);
			try {
				goActivity(info, act);
			} catch (ActivityNotFoundException e) {
				openBrowser(act);
			} catch (Exception ex) {
				String message = "Exception: " + ex.toString();
				noApp(act, message);
			}
		} else
			openBrowser(act);
	}
	
	/**
	 * Using this method to open the platform app for prepaid.
	 * 
	 * @param act
	 *            An activity context.
	 */
	public void prepaid(Activity act) {
		Intent launchIntent = null;
		if(mIsSample){
			launchIntent = act.getPackageManager().getLaunchIntentForPackage("com.teltatro.sdk.sample");
		}else{
			launchIntent = act.getPackageManager().getLaunchIntentForPackage("com.dragon.android.teltatro");
		}
		
		if (launchIntent != null) {
			mClientId = getClient(act);
			try {
				goActivity(null, act);
			} catch (ActivityNotFoundException e) {
				openBrowser(act);
			} catch (Exception ex) {
				String message = "Exception: " + ex.toString();
				noApp(act, message);
			}
		} else
			openBrowser(act);
	}

	/**
	 * @param info
	 *            information of product, or null for prepaid.
	 * @param act
	 *            An activity context.
	 */
	private void goActivity(HfPayInfo info, Activity act) throws PackageManager.NameNotFoundException {
		final String appName = act.getPackageName();
		// versionCode is sent as a string, matching the string "app_version" extra that
		// checkPlatformInfo reads.
		final String appVersion = String.valueOf(act.getPackageManager()
				.getPackageInfo(appName, 0).versionCode);

		Intent intent;

		if(mIsSim)
			intent = new Intent("com.teltatro.sdk.open.sim");
		else
			intent = new Intent("com.teltatro.sdk.open");
		
		// Brings an existing instance of the target activity to the front instead of stacking a
		// new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("package_name", appName);
		intent.putExtra("app_version", appVersion);
		
		if(info != null){
			if (mClientId != null)
				intent.putExtra("client_id", mClientId);
			intent.putExtra(HfOptionCode.HF_PLATFORM_COMMODITY_NAME, info.getName());
			intent.putExtra(HfOptionCode.HF_PLATFORM_COMMODITY_PRICE, info.getPrice());
			intent.putExtra(HfOptionCode.HF_PLATFORM_COMMODITY_ID, info.getProductId());
			intent.putExtra(HfOptionCode.HF_PLATFORM_COMMODITY_INFO, info.getProductDesc());
			if (info.getProductImage() != null)
				intent.putExtra(HfOptionCode.HF_PLATFORM_COMMODITY_ICON, info.getProductImage());
			intent.putExtra(HfOptionCode.HF_PLATFORM_CUST_ID, info.getCustId());
		}else {
			if (mClientId != null)
				intent.putExtra("client_id", mClientId);
			// ispPrepaid tests for this extra. No product extras are sent in the prepaid case.
			intent.putExtra(HfOptionCode.HF_PLATFORM_PREPAID_ACTION, "true");
		}
		
		act.startActivityForResult(intent, HfOptionCode.HF_PLATFORM_REQUEST_CODE);
	}

	private void openBrowser(Activity act) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://apps.platform.example/dl/"));
		act.startActivity(intent);
	}

	private void noApp(Context ctx, String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}
	
	public String getClient(Context context) {
		return HfXmlParserUtils.getClient(context, mResourceId);
	}
	
}
