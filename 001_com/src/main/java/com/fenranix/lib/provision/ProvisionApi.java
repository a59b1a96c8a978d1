/*
 * Static client for the SDK account and payment server. The request methods collect parameters
 * into a map, add a millisecond time stamp, sign the map with signParams and hand it to
 * BaseMethod.sendAsyncHttpRequest with a result name and an optional callback. Game id, user id,
 * server id and the signing key come from Session, and device ids come from BaseMethod. Payment
 * verification stores the purchase in DbHelper before sending and deletes it once the server
 * answers with status "0". postPaymentStep reports numbered payment steps only when the session is
 * ready.
 */
package com.fenranix.lib.provision;

import android.net.Uri;
import android.util.Log;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionApi {

    /**
     * Both base URLs take their host from the provision.host system property when it is set, so
     * that one property moves the API and the support page together; otherwise each has its own
     * default host.
     */
    private static String apiBaseUrl = System.getProperty("provision.host", "https://api.sdkservice.example") + "/mobile/";
    private static String supportBaseUrl = System.getProperty("provision.host", "http://kf.sdkservice.example") + "/mobile/";

    /**
     * Request codes counted up from 1000, each derived from the one before: codeLoginAccount is
     * 1001 and the last, codeRegbindBind, is 1006.
     */
    public static int codeLanding = 1000;
    public static int codeLoginAccount = codeLanding + 1;
    public static int codeLoginAccountCallback = codeLoginAccount + 1;
    public static int codeLoginFacebook = codeLoginAccountCallback + 1;
    public static int codeLoginGuest = codeLoginFacebook + 1;
    public static int codeRegbindRegister = codeLoginGuest + 1;
    public static int codeRegbindBind = codeRegbindRegister + 1;

    // Permission keys
    public static String landingPermission = "sdkuser_landing_permission";
    public static String loginAccountPermission = "sdkuser_login_account_permission";
    public static String loginAccountCallbackPermission = "sdkuser_login_account_callback_permission";
    public static String loginFacebookPermission = "sdkuser_login_facebook_permission";
    public static String loginGuestPermission = "sdkuser_login_guest_permission";
    public static String regbindRegisterPermission = "sdkuser_regbind_register_permission";
    public static String regbindBindPermission = "sdkuser_regbind_bind_permission";

    // Reject keys
    public static String landingReject = "sdkuser_landing_reject";
    public static String loginAccountReject = "sdkuser_login_account_reject";
    public static String loginAccountCallbackReject = "sdkuser_login_account_callback_reject";
    public static String loginFacebookReject = "sdkuser_login_facebook_reject";
    public static String loginGuestReject = "sdkuser_login_guest_reject";
    public static String regbindRegisterReject = "sdkuser_regbind_register_reject";
    public static String regbindBindReject = "sdkuser_regbind_bind_reject";

    private static String buildUrl(String endPoint) {
        // Example: buildUrl("sdkUser/login") gives the API base followed by sdkUser/login/; a
        // trailing slash is always added.
        return apiBaseUrl + endPoint + "/";
    }

    // MD5 over the key-sorted "key=value" pairs followed by the game key
    private static String signParams(Map<String, Object> params) {
        // Keys are sorted so the signed string is the same whatever order the HashMap holds them
        // in.
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        StringBuffer sortedUriBuffer = new StringBuffer();

        for (int i = 0; i < keys.size(); i++) {
            // Pairs are joined with & and a null value is appended as the text null. Example:
            // account=a and time=5 give "account=a&time=5".
            if (sortedUriBuffer.length() > 0) sortedUriBuffer.append("&");
            sortedUriBuffer.append(keys.get(i));
            sortedUriBuffer.append("=");
            sortedUriBuffer.append(params.get(keys.get(i)));
        }

        try {
            // The game key follows the last pair with no separator before hashing. On
            // SigningException the method returns null, and callers then store null as the verify
            // value.
            sortedUriBuffer.append(Session.getGameKey());
            return BaseMethod.md5(sortedUriBuffer.toString());
        } catch (SigningException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
            return null;
        }
    }

    public static void loginAccount(String account, String password) {
        ProvisionApi.loginAccount(account, password, null);
    }

    /**
     * Device ids, game id and credentials go into one signed map; advertising_id is an empty
     * string rather than null when unknown.
     */
    public static void loginAccount(String account, String password, ApiCallBack onComplete) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            // verify is put last, after signParams has read the map, so the signature covers every
            // other parameter but not itself.
            params.put("imei", BaseMethod.getIMEI());
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("password", password);
            // Milliseconds since the epoch, as a string so it is signed and sent like the other
            // values.
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        // onComplete is null when reached through the two-argument overload.
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkUser/login"), params, "api_sdkuser_login_account", onComplete);
    }

    public static void loginFacebook(String fbToken, String fbId) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("imei", BaseMethod.getIMEI());
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            // Facebook login uses the same sdkUser/login endpoint, with fb_token and fb_id in
            // place of account and password.
            params.put("fb_token", fbToken);
            params.put("fb_id", fbId);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkUser/login"), params, "api_sdkuser_login_facebook", null);
    }

    public static void loginGuest(String uuid) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("imei", BaseMethod.getIMEI());
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            // Guest login sends uuid as its only credential, on the same login endpoint.
            params.put("uuid", uuid);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkUser/login"), params, "api_sdkuser_login_guest", null);
    }

    public static void registerAccount(String account, String password) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("imei", BaseMethod.getIMEI());
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("password", password);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkUser/regbind"), params, "api_sdkuser_regbind_register", null);
    }

    public static void bindAccount(String account, String password, String uuid) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("imei", BaseMethod.getIMEI());
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("password", password);
            // bindAccount sends the same fields as registerAccount plus uuid, to the same
            // sdkUser/regbind endpoint.
            params.put("uuid", uuid);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkUser/regbind"), params, "api_sdkuser_regbind_bind", null);
    }

    public static void verifyPayment(String account, String toAccount, String sid, String purchaseData, String dataSignature, String productId) {
        // Overload without a callback, so the answer goes out through BaseMethod.fireNotification
        // in the handler below.
        verifyPayment(account, toAccount, sid, purchaseData, dataSignature, productId, null);
    }

    public static void verifyPayment(final String account, final String toAccount, final String sid, final String purchaseData, final String dataSignature, final String productId, final ApiCallBack onComplete) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            // The purchase is recorded before anything is sent, and is only deleted by the
            // callback below when the server answers with status "0".
            DbHelper.getInstance(BaseMethod.getContext()).saveTransaction(toAccount, sid, productId, GameProxy.extra, purchaseData, dataSignature);
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            // Optional values are put only when non-null, so absent ones are neither signed nor
            // sent; purchase data and signature are put either way.
            if ( account != null ) {
                params.put("account", account);
            }
            if ( toAccount != null ) {
                params.put("to_account", toAccount);
            }
            params.put("inapp_purchase_data", purchaseData);
            params.put("inapp_data_signature", dataSignature);
            if ( sid != null ) {
                params.put("sid", sid);
            }
            params.put("time", String.valueOf((new Date()).getTime()));
            if ( productId != null ) {
                params.put("product_id", productId);
            }
            // GameProxy.extra is read here and in saveTransaction above rather than being passed
            // in by the caller.
            if ( GameProxy.extra != null ) {
                params.put("extra", GameProxy.extra);
            }
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkPayment/verify"), params, "api_sdkpayment_verify", new ApiCallBack() {
            @Override
            public void run() {
                JSONObject res = null;
                String json = getInfo().get("info");
                try {
                    res = new JSONObject(json);
                    // optString returns an empty string for a missing status, so only an explicit
                    // "0" deletes the stored transaction.
                    if ( res.optString("status").equals("0") ) {
                        // verify successful so we delete the transaction from database
                        DbHelper.getInstance(BaseMethod.getContext()).deleteTransaction(purchaseData, dataSignature);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An answer that is not JSON reaches the caller too, which reports the failure.
                if (onComplete != null) {
                    // The raw response text is forwarded unchanged, whatever its status.
                    onComplete.getInfo().put("info", json);
                    onComplete.run();
                } else {
                    BaseMethod.fireNotification("api_sdkpayment_verify", json);
                }
            }
        });
    }

    public static void createUser(String account, String sid) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            // A null server id is sent and signed as "0".
            params.put("sid", sid == null ? "0" : sid);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkUser/create"), params, "api_sdkuser_create", null);
    }

    public static void requestPaymentList(String account, String toAccount, String network, String sid, String productId) {
        requestPaymentList(account, toAccount, network, sid, productId, true);
    }

    /**
     * linked false adds standalone=1; the five-argument overload passes true, so standalone is
     * left out.
     */
    public static void requestPaymentList(String account, String toAccount, String network, String sid, String productId, boolean linked) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("network", network);
            params.put("account", account);
            if ( !linked ) {
                params.put("standalone", "1");
            }
            params.put("sid", sid == null ? "0" : sid);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("product_id", productId);
            if ( toAccount != null ) {
                params.put("to_account", toAccount);
            }
            if ( GameProxy.extra != null ) {
                params.put("extra", GameProxy.extra);
            }
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        // Unlike the other calls this skips buildUrl and posts to /payment/mobile/PaymentList/ on
        // the provision.host property or its own default host.
        BaseMethod.sendAsyncHttpRequest(1, System.getProperty("provision.host", "https://passport.sdkservice.example") + "/payment/mobile/PaymentList/", params, "api_paymentlist", null);
    }

    /**
     * Parses the "info" entry of a callback's info map as JSON; when parsing fails it logs and
     * returns null.
     */
    public static JSONObject parseResponse(Map<String, String> res) {
        JSONObject res2 = null;
        try {
            String info = res.get("info");
            res2 = new JSONObject(info);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        return res2;
    }

    public static void changePassword(String account, String pwd, String newPwd, ApiCallBack onComplete) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            // Both the current and the new password are sent and covered by the signature.
            params.put("password", pwd);
            params.put("new_password", newPwd);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkUser/ChangePwd"), params, "api_sdkuser_changePwd", onComplete);
    }

    public static void doValidation(String account, String mobile, String countryCode, boolean unbind, String email, ApiCallBack onComplete) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            // Mobile and country go together and only when mobile is non-empty; email is sent only
            // when non-empty, so a call may carry either, both or neither.
            if ( mobile != null && mobile.length() > 0 ) {
                params.put("mobile", mobile);
                params.put("country", countryCode);
            }
            // unbind is sent as "1" when true and left out when false.
            if ( unbind ) {
                params.put("unbind", "1");
            }
            if ( email != null && email.length() > 0 ) {
                params.put("email", email);
            }
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkUser/DoValidation"), params, "api_sdkuser_doValidation", onComplete);
    }

    public static void checkValidate(String account, String mobile, String countryCode, boolean unbind, String code, ApiCallBack onComplete) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            if ( mobile != null && mobile.length() > 0 ) {
                params.put("mobile", mobile);
            }
            // Unlike doValidation, country is put even when mobile is empty; a null countryCode
            // signs as the text null.
            params.put("country", countryCode);
            if ( unbind ) {
                params.put("unbind", "1");
            }
            params.put("code", code);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkUser/CheckValidate"), params, "api_sdkuser_checkValidate", onComplete);
    }

    public static void getChargeRecords(String account, ApiCallBack onComplete) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        // Charge records live under the SdkPlatform path, not the sdkUser path used by the account
        // calls.
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("SdkPlatform/ChargeRecords"), params, "api_sdkplatform_record", onComplete);
    }

    public static void getValidationStatus(String account, ApiCallBack onComplete) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("sdkUser/ValidationStatus"), params, "api_sdkuser_validationStatus", onComplete);
    }

    public static void getProductList(String account, String productId, ApiCallBack onComplete) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            if ( productId != null ) {
                // Without productId the key is neither sent nor signed; the two-argument overload
                // below passes null.
                params.put("product_id", productId);
            }
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("SdkPlatform/ProductLists"), params, "api_sdkplatform_product", onComplete);
    }

    public static void getProductList(String account, ApiCallBack onComplete) {
        ProvisionApi.getProductList(account, null, onComplete);
    }

    public static void queryFuncStatus(ApiCallBack onComplete) {
        // Asks for function 1; queryFuncStatusTwo asks for function 2 through the same request.
        ProvisionApi.requestFuncStatus(1, onComplete);
    }

    private static void requestFuncStatus(int whichFunc, ApiCallBack onComplete) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            // The account is whatever user id Session holds at call time, not a parameter.
            params.put("account", Session.getUserId());
            params.put("function", ""+whichFunc);
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("SdkPlatform/FuncStatus"), params, "api_sdkplatform_funcStatus", onComplete);
    }

    public static void queryFuncStatusTwo(ApiCallBack onComplete) {
        ProvisionApi.requestFuncStatus(2, onComplete);
    }

    // Builds the signed support page URL for the current session
    public static String getSupportUrl() {
        String queryStr = "";
        String targetURL = supportBaseUrl+"?";
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", Session.getUserId());
            params.put("sid", Session.getServerId());
            // The support URL uses seconds: the first 10 digits of the millisecond clock, e.g.
            // 1234567890123 becomes 1234567890.
            String time = String.valueOf((new Date()).getTime()).substring(0, 10);
            params.put("time", time);
            // Signed over raw values in sorted order (account, game_id, platform, sid, time) plus
            // the game key, while the query below lists them in a fixed order with account and sid
            // URI-encoded.
            String verify = signParams(params);
            params.put("verify", verify);
            queryStr += "game_id="+Session.getGameId();
            queryStr += "&account="+Uri.encode(Session.getUserId());
            queryStr += "&sid="+Uri.encode(Session.getServerId());
            queryStr += "&platform=G";
            queryStr += "&time="+time;
            queryStr += "&verify="+verify;
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        targetURL += queryStr;

        return targetURL;
    }

    private static void postPaymentStep(int step, String stepInfo, ApiCallBack onComplete) {
        // When the session is not ready the step is dropped: no request is sent and onComplete is
        // never called.
        if ( !Session.isReady()  ) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", Session.getUserId());
            params.put("time", String.valueOf((new Date()).getTime()));
            // Step numbers used by the report methods below: 1 product ids, 2 payment status, 3
            // bought SKUs, 4 consume, 5 consume result, 6 verify, 7 verify result.
            params.put("steps", ""+step);
            params.put("info", stepInfo);
            params.put("verify", signParams(params));
        } catch (ProvisionException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }
        // Passes a null result name, unlike every other request in this class.
        BaseMethod.sendAsyncHttpRequest(1, buildUrl("SdkPlatform/PaymentStep"), params, null, onComplete);
    }

    public static void reportProductIds() {
        String strInfo = "";
        // Ids are joined with commas and no spaces: ["a","b"] gives "a,b"; an empty list sends an
        // empty info string.
        for ( int i = 0; i < Session.getProductIds().size(); i++ ) {
            if ( strInfo.length() > 0 ) {
                strInfo += ",";
            }
            strInfo += Session.getProductIds().get(i);
        }
        postPaymentStep(1, strInfo, null);
    }

    public static void reportPaymentStatus(String productId, String statusInfo) {
        // Example: productId p1 with status ok gives "payFor:p1 ; status:ok".
        postPaymentStep(2,"payFor:"+productId+" ; status:"+statusInfo, null);
    }

    public static void reportBoughtSkus() {
        String strInfo = "";
        // A null SKU list is reported as an empty string.
        if ( BaseMethod.getInAppBilling().getBoughtSkus() != null ) {
            for (int i = 0; i < BaseMethod.getInAppBilling().getBoughtSkus().size(); i++) {
                if (strInfo.length() > 0) {
                    strInfo += ",";
                }
                strInfo += BaseMethod.getInAppBilling().getBoughtSkus().get(i);
            }
        }
        postPaymentStep(3, strInfo, null);
    }

    public static void reportConsume(String orderId) {
        // The order id is embedded in free text, e.g. "consume: 42".
        postPaymentStep(4, "consume: " + orderId, null);
    }

    public static void reportConsumeResult(String orderId, String statusInfo) {
        // Example: order 42 with status ok gives "consume 42 result: ok".
        postPaymentStep(5, "consume " + orderId + " result: " + statusInfo, null);
    }

    public static void reportVerify(String paymentInfo) {
        postPaymentStep(6, "verify: " + paymentInfo, null);
    }

    public static void reportVerifyResult(String paymentInfo, String statusInfo) {
        // Example: info p1 with status ok gives "verify p1 result: ok".
        postPaymentStep(7, "verify " + paymentInfo + " result: " + statusInfo, null);
    }

    // Advertising id, or an empty string when it is not known yet
    private static String getAdvertisingId() {
        String advdId = BaseMethod.advertisingId;
        if ( advdId == null ) {
            advdId = "";
        }
        return advdId;
    }
}
