/*
 * Connects the GameProxy game SDK to the framework's plugin calls. init reads settings from the
 * SdkConfig map stored under this class's name, starts GameProxy and the Facebook SDK on the UI
 * thread, and registers named BaseMethod listeners. Those listeners turn SDK events into login
 * verification or CallBackListenerManager results. Login, logout, payment, member-center and role
 * calls hand off to GameProxy using the shared Activity, and their outcomes come back through the
 * listeners. A guest flag, set by the guest-login event and cleared by account binding, makes pay
 * open account binding instead of paying. init or setActivity must run first to supply the
 * Activity, and only init registers the listeners.
 */
package com.mellerel.forican;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.facebook.FacebookSdk;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.OnCreateExtra;
import com.mellerel.framework.CallBackListenerManager;
import com.mellerel.framework.data.GameData;
import com.mellerel.framework.data.SdkConfig;
import com.mellerel.framework.util.MelleRelLog;
import com.elvano.su.platform.utils.BasePlugin;
import com.elvano.su.platform.utils.BaseTools;
import com.elvano.su.platform.utils.PluginTools;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance, obtained through getInstance, is shared; its state lives in the fields below
 * and in the listeners that init registers.
 */
public class IcanMelleRelImpl extends BasePlugin{
	
	
	/**
	 * Every GameProxy call uses this Activity; it is set by init and setActivity and stays null
	 * until one of them runs.
	 */
	private Activity act_;
	private CallBackListenerManager _callBack = null;
	/**
	 * Looked up once, in the constructor, so SdkConfig must already hold an entry for jarname when
	 * getInstance first runs.
	 */
	private Map<String, String> _sdkConfig = null;
	private final String TAG = "IcanMelleRelImpl";
	private String jarname = Constants.JARNAME;
	/**
	 * Set true by the guest-login event; only the account-bind event sets it back to false, and
	 * pay reads it.
	 */
	private boolean isguest = false;

	private static IcanMelleRelImpl mImpl = null;

	private IcanMelleRelImpl() {
		_callBack    = CallBackListenerManager.getInstance();
		_sdkConfig     = SdkConfig.getInstance().getMapByName(jarname);
	}
	
	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static IcanMelleRelImpl getInstance(){
		if (mImpl == null)
			mImpl = new IcanMelleRelImpl();

		return mImpl;
	}
	
	public void init(Activity act) {
		act_ = act;
		MelleRelLog.d(TAG, "localInit  on !!!!");

		final String gameId = _sdkConfig.get(Constants.GAMEID);
		final String gameKey = _sdkConfig.get(Constants.GAMEKEY);
		final String publicKey = _sdkConfig.get(Constants.PUBLICKEY);
		// split takes a regular expression, so the pipe is escaped; for example "a|b|c" yields
		// three SKU ids, while an unescaped pipe would split between every character. A missing
		// skuids or isshow key throws NullPointerException here or below.
		final String skuId[] = _sdkConfig.get(Constants.SKUIDS).split("\\|");
		MelleRelLog.d(TAG, _sdkConfig.get(Constants.SKUIDS));
		final String applicationid = _sdkConfig.get(Constants.APPLICATIONID);
		MelleRelLog.d(TAG, "applicationid  =  " + applicationid);


		final ArrayList<String> skuIds = new ArrayList<String>();
		for (int i = 0; i < skuId.length; i++) {
			skuIds.add(skuId[i]);
			MelleRelLog.d(TAG, "skuId ==  " + skuId[i]);
		}

		// The comparison is case-sensitive: only the exact string "true" enables the Google Play
		// option.
		final boolean isShowGooglePlay = _sdkConfig.get(Constants.ISSHOW).equals("true");

		// GameProxy.onCreate and the Facebook application id are set on the UI thread;
		// runOnUiThread posts this unless init already runs there, so the listener setup below may
		// run before the SDK is created.
		act_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 OnCreateExtra extra = new OnCreateExtra();
				 extra.setIsShowGooglePlay(isShowGooglePlay);
				 extra.setPaymentChannel(extra.getChannelDefault());
				 GameProxy.onCreate(act_, gameId, gameKey, publicKey,
				 skuIds, extra);

				 FacebookSdk.setApplicationId(applicationid);
			}
		});

		MelleRelLog.d(TAG, "BaseMethod  on !!!!");

		// Each listener is keyed by an event name. The four login-type handlers read a JSON string
		// from the callback's info map, wrap its session with PluginBase and pass that to
		// PluginTools.loginVerify. A JSONException is only printed, so GameProxy.close still runs
		// afterwards.
		BaseMethod.listenReceiver("afterLoginAccount",new ApiCallBack() {
			@Override
			public void run() {
				String  jsonStr  = info.get("info");
				MelleRelLog.d(TAG,"call afterLoginAccount init");
	
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonStr);
					String session = jsonObject.getString("session");
					JSONObject loginParam = PluginBase.assembleLoginPlatformParam(session);
					PluginTools.loginVerify("", loginParam);
	
					MelleRelLog.d(TAG,"call afterLoginAccount over");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
	            GameProxy.close();
			}
		});

		BaseMethod.listenReceiver("afterLoginFacebook",new ApiCallBack() {
			@Override
			public void run() {
				String  jsonStr  = info.get("info");
				MelleRelLog.d(TAG,"call afterLoginFacebook init");
	
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonStr);
					String session = jsonObject.getString("session");
					JSONObject loginParam = PluginBase.assembleLoginPlatformParam(session);
					PluginTools.loginVerify("", loginParam);
	
					MelleRelLog.d(TAG,"call afterLoginFacebook over");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
	            GameProxy.close();
			}
		});

		BaseMethod.listenReceiver("afterLoginGuest",new ApiCallBack() {
			@Override
			public void run() {

				// The flag is set before parsing, so it stays true even when the payload fails to
				// parse.
				isguest = true;
	
				String  jsonStr  = info.get("info");
				MelleRelLog.d(TAG,"call afterLoginGuest init");
	
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonStr);
					String session = jsonObject.getString("session");
					JSONObject loginParam = PluginBase.assembleLoginPlatformParam(session);
					PluginTools.loginVerify("", loginParam);
	
					MelleRelLog.d(TAG,"call afterLoginAccount over");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
	            GameProxy.close();
			}
		});

		BaseMethod.listenReceiver("afterRegister",new ApiCallBack() {
			@Override
			public void run() {
	
				String  jsonStr  = info.get("info");
				MelleRelLog.d(TAG,"call afterRegister init");
	
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonStr);
					String session = jsonObject.getString("session");
					JSONObject loginParam = PluginBase.assembleLoginPlatformParam(session);
					PluginTools.loginVerify("", loginParam);
	
					MelleRelLog.d(TAG,"call afterRegister over");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
	            GameProxy.close();
			}
		});

		// Binding clears the guest flag, which lets pay go on to place an order.
		BaseMethod.listenReceiver("afterAccountBind",new ApiCallBack() {
			@Override
			public void run() {
				MelleRelLog.d(TAG,"call afterAccountBind init");
				isguest = false;
	            GameProxy.close();
			}
		});

		BaseMethod.listenReceiver("afterRoleCreateSuccess",new ApiCallBack() {
			@Override
			public void run() {
				MelleRelLog.d(TAG,"call afterRoleCreateSuccess init");
	            GameProxy.close();
			}
		});

		BaseMethod.listenReceiver("afterRoleCreateFailed",new ApiCallBack() {
			@Override
			public void run() {
				MelleRelLog.d(TAG,"call afterRoleCreateFailed init");
	            GameProxy.close();
			}
		});

		// Purchase results are forwarded with fixed codes: 1 here, -10204 for failure and -10206
		// for cancel, each followed by GameProxy.close.
		BaseMethod.listenReceiver("afterPurchase",new ApiCallBack() {
			@Override
			public void run() {
				MelleRelLog.d(TAG,"call afterPurchase init");
				_callBack.callPayResult("afterPurchase", 1);   //成功
	            GameProxy.close();
			}
		});

		BaseMethod.listenReceiver("afterFailedPurchase",new ApiCallBack() {
			@Override
			public void run() {
				MelleRelLog.d(TAG,"call afterFailedPurchase init");
				_callBack.callPayResult("afterFailedPurchase", -10204);
	            GameProxy.close();
			}
		});

		BaseMethod.listenReceiver("afterCancelPurchase",new ApiCallBack() {
			@Override
			public void run() {
				MelleRelLog.d(TAG,"call afterCancelPurchase init");
				_callBack.callPayResult("afterCancelPurchase", -10206);
	            GameProxy.close();
			}
		});

		// Completes the logout started by logout(); unlike the login and purchase handlers, it
		// does not call GameProxy.close.
		BaseMethod.listenReceiver("afterLogout",new ApiCallBack() {
			@Override
			public void run() {
				MelleRelLog.d(TAG,"call afterLogout init");
				_callBack.callLogoutResult("", 1,
                        109);
			}
		});

		// The two member-center events only log; no result is reported to the game.
		BaseMethod.listenReceiver("afterCancelMemberCenterBindAccount",new ApiCallBack() {
			@Override
			public void run() {
				MelleRelLog.d(TAG,"call afterCancelMemberCenterBindAccount init");
			}
		});

		BaseMethod.listenReceiver("afterCloseMemberCenter",new ApiCallBack() {
			@Override
			public void run() {
				MelleRelLog.d(TAG,"call afterCloseMemberCenter init");
			}
		});
		
		
		MelleRelLog.d(TAG, "call  isinit   istrue!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		
		// Success is reported at once, without waiting for the posted GameProxy.onCreate, and the
		// fixed version-check result follows.
		_callBack.callPlatformInitResult("", 1);
		checkVersion();
	}

	public void checkVersion() {
		MelleRelLog.d(TAG, "checkVersion");
		_callBack.callCheckVersionResult("", 1, 102);
	}

	/**
	 * Opens the SDK landing screen; the login outcome arrives later through the afterLogin or
	 * afterRegister listeners registered in init.
	 */
	public void loginMode2(GameData gameData) {
		//非必须接口，如果不需要，请注释掉
		MelleRelLog.d(TAG, "loginMode2");
		GameProxy.openLandingAct(act_);
	}

	public int getLogoutType() {
		return 114;
	}

	public void logout(GameData gameData) {
		//根据getLogoutType 接口的返回值决定是否要实现该接口
		MelleRelLog.d(TAG, "logout");
		GameProxy.logout(act_);
	}

	
	/**
	 * Reads userType from the game's login JSON. A guest session whose userType is "0" gets the
	 * binding screen and a -10204 pay result instead of an order. Any exception, such as
	 * unparsable login data or a missing userType, is reported as -10202.
	 */
	public void pay(int payType, String pid, String productname,
	        String productdesc, String productprice, String productcurrencyamount, String productcurrencyname,
	        String callbackInfo, int webchargetype, GameData gameData) {
		MelleRelLog.d(TAG, "pay begin");
		String userType = null;
		try{
			JSONObject logindata = new JSONObject(gameData.getLoginData());
			userType = logindata.getString("userType");
			if (isguest && userType.equals("0")){
				upGradeGuest();
				_callBack.callPayResult("isguest upGradeGuest", -10204);
			}else {
				localPay(payType, pid, productname,productdesc,
						productprice, productcurrencyamount, productcurrencyname, callbackInfo,
						webchargetype,gameData);
			}
        }catch (Exception e) {
			_callBack.callPayResult("Exception e = "+e.getMessage(), -10202);
			e.printStackTrace();
		}

	}
	
	/**
	 * Requests an order id through PluginTools, then opens the GameProxy payment screen with it,
	 * with the account id filling two arguments. The purchase result returns through the
	 * afterPurchase listeners. If onSuccess is never called, no payment screen opens.
	 */
	private void localPay(int payType, String pid, String productname,
	    String productdesc, String productprice, String productcurrencyamount, String productcurrencyname,
	    String callbackInfo, int webchargetype, final GameData gameData) {
	
	            PluginTools.getOrderId(jarname,
	                    payType, webchargetype, pid, productname, callbackInfo,
	                    gameData, new BaseTools.IOrderIdSuccessCallBack() {
	                        
	                        @Override
	                        public void onSuccess(String productPriceMoney, String orderId) {
	                            
	                            // Looks up opSid, passing the regular server id as the second
	                            // argument.
	                            String serverId = gameData.getData("opSid", gameData.getServerId());
	                            GameProxy.openPaymentAct(act_,
	                                    gameData.getAccountId(),
	                                    gameData.getAccountId(),
	                                    pid,
	                                    serverId,
	                                    orderId);
	                        }
	                    });
	    
	}
	

	public boolean hasPlatformCenter() {
		MelleRelLog.d(TAG, "hasPlatformCenter");
		return true;
	}

	public void enterPlatformCenter(GameData gameData) {
		//根据hasPlatformCenter的返回的值决定是是否需要该方法的实现
            String serverId = gameData.getData("opSid", gameData.getServerId());
            GameProxy.openMemberCenterAct(act_,serverId);
	}

	public void exit(GameData gameData) {
		MelleRelLog.d(TAG, "exit   in");
		// If GameProxy.onKeyDown returns true for the back key, with a null event, the SDK is
		// closed and 104 is reported; otherwise only 105 is reported.
		if (GameProxy.onKeyDown(KeyEvent.KEYCODE_BACK, null)) {
            GameProxy.close();
            _callBack.callExitGameResult("", 104);
        } else {
            _callBack.callExitGameResult("", 105);
        }
	}
	
	
	
	public void onDestroy() {
		MelleRelLog.d(TAG, "onDestroy");
	}

	public void setActivity(Activity activity) {
		MelleRelLog.d(TAG, "setActivity");
		act_ = activity;
	}

	public void onCreatRole(GameData gameData) {
		MelleRelLog.d(TAG, "onCreatRole");
		// The outcome returns through the afterRoleCreate listeners, which close the SDK on
		// success and on failure.
		GameProxy.createGameRole(act_,gameData.getAccountId());
	}

	public Boolean isGuest(){

		return isguest;
	}

	/**
	 * Completion is signalled by the afterAccountBind listener, which clears isguest.
	 */
	public void upGradeGuest(){
		GameProxy.openBindingAct(act_);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data,GameData gamedata) {
        MelleRelLog.d(TAG, "onActivityResult ,requestCode =  " + requestCode + " , resultCode ="+ resultCode + " , data ="+ data);
        // Results are forwarded to GameProxy, and its boolean return leads to no further action.
        if (!GameProxy.onActivityResult(act_, requestCode, resultCode, data)) {
        }
    }



	public interface LocalGuestUpgradeCallBack
	{
		void onFinished(int status);
	}
}
