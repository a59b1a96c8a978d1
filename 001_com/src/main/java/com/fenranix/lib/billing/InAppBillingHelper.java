/*
 * Sets up the billingClient connection when constructed, then checks each product ID from Session
 * against the owned items the query returns, consuming matches and reporting the steps to
 * ProvisionApi. The constructor starts setup with setupListener. Its callback starts a query
 * handled by queryListener, which passes each match to consumeListener. purchase launches a new
 * buy on the Activity held as context and consumes the result in nested callbacks, retrying after
 * a failure. State is shared through billingClient, inventory, purchase, boughtSkus and the static
 * setupSucceeded, and BaseMethod notifications tell the rest of the app which stage ended.
 */
package com.fenranix.lib.billing;

import android.a.a.d;
import android.a.a.e;
import android.a.a.f;
import android.a.a.g;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;

import java.util.ArrayList;

public class InAppBillingHelper {

	private Context context;
	private d billingClient;
	private final String logTag = "inAppBilling";
	/**
	 * queryListener fills this with each Session product ID that the query finds owned. Nothing in
	 * this class clears it, so a repeated query appends the same IDs again.
	 */
	private ArrayList<String> boughtSkus = new ArrayList<String>();
	
	private f inventory;
	private g purchase;
	/**
	 * This stays null until the constructor passes the setup callback to billingClient and stores
	 * it here.
	 */
	public d.d_2 setupListener;
	public d getBillingClient(){
		return billingClient;
	}
	public ArrayList<String> getBoughtSkus(){
		return boughtSkus;
	}
	public g getPurchase(){
		return purchase;
	}
	/**
	 * This is set true only when the setup result passes c(). It is static, so once true it stays
	 * true for every later instance in the process.
	 */
	public static Boolean setupSucceeded = false;
	
	public static boolean setupStarted = false;
	
	public InAppBillingHelper(Context context,String publicKey){
		this.context = context;
		//給gg SDK建立連線
		if(billingClient == null) {

			// queryListener and consumeListener are field initializers, which Java runs before
			// this constructor body, so both exist by the time the setup callback uses them.
			billingClient = new d(context,publicKey);
			billingClient.a(true);
			
			//1. start setup
			billingClient.a(setupListener = new d.d_2() {
				
				@Override
				public void a(e result) {

					if (!result.c()) {
						// Oh noes, there was a problem.
						//setup IAP 失敗
						Log.e(logTag, "Problem setting up In-app Billing: " + result);
						BaseMethod.fireNotification("inAppBilling_startSetupFailed", null);
					}else{
						//setup IAP 成功
						BaseMethod.fireNotification("inAppBilling_startSetupSuccess",null);
						setupSucceeded = true;
					}
					
					//完成設定連線後，處理未結束訂單
					Log.d(logTag, "Setup successful. Querying inventory.");
					// The query starts after either branch above, so a failed setup still leads to
					// a query. A RuntimeException thrown while starting it is only printed and
					// shown as a toast.
					try {
						billingClient.a(queryListener);
					} catch (RuntimeException e) {
						e.printStackTrace();
						BaseMethod.toast("IAP初始失敗");
					}
				}
			});
		}
	}
	public d.e queryListener = new d.e() {
		
		@Override
		public void a(e result, f inv) {
			// When result.d() is true, the stored inventory is dropped and only
			// afterFailedQueryPurchase fires. afterQueryPurchase comes only from the other branch.
			if(result.d())
			{
				//查訂訂單錯誤
				Log.d(logTag, "Error query bought product: " + result);
				//清空現有產品庫
	            inventory = null;

	            BaseMethod.newAlertDialog("錯誤", "查詢商品發生異常，請稍後再試");

				 BaseMethod.fireNotification("afterFailedQueryPurchase", null);
			}else{
				//查訂訂單成功
				inventory = inv;

		        if (inventory != null) {

	                ProvisionApi.reportBoughtSkus();

		        	// Each Session product ID is tested with inventory.b(id). On a match the ID is
		        	// recorded, the loading UI is shown, the consume is reported, and
		        	// inventory.a(id) is consumed with consumeListener. For example, with IDs [p1,
		        	// p2] and only p2 matching, boughtSkus gains p2 and one consume starts.
		        	for(int i = 0; i < Session.getProductIds().size(); i++){
		        		//2-1. if bought specific product
		            	if(inventory.b(Session.getProductIds().get(i))){
		     	    	   
		     	    	   boughtSkus.add(Session.getProductIds().get(i));

		     	   			//2.1 report bought product and start consuming it
		     	   			BaseMethod.paymentLoading();

		     	   			ProvisionApi.reportConsume(Session.getProductIds().get(i));
							//consume purchase and provisioning.
		     	    	   	billingClient.a(inventory.a(Session.getProductIds().get(i)), consumeListener);
		            	}
		        	}
		        }

		        //2-2. call after restore purchase, for boughtProducts.
				BaseMethod.fireNotification("afterQueryPurchase", null);
			}
		}
	};
	
	/**
	 * Consumes restored purchases, so no account, toAccount or serverId is known and verifyPayment gets
	 * nulls for them; the product is the purchase's sku, purchased.b(), which keys the reports too.
	 */
	d.a_2 consumeListener = new d.a_2() {
		
		@Override
		public void a(g purchased, e result) {
			Log.d(logTag, "Consumption finished. Purchase: " + purchased + ", result: " + result);
			
		 // if we were disposed of in the meantime, quit.
        	if (billingClient == null) return;
        	
        	if (result.c()) {
        		//submit bought to verify
        		ProvisionApi.reportConsumeResult(purchased.b(), "success");
        		ProvisionApi.reportVerify(purchased.b());

				// verifyPayment runs only after the consume passes c(). It receives the purchase's
				// d() and e() values unchanged.
				ProvisionApi.verifyPayment(null,null,null,purchased.d(),purchased.e(),purchased.b());

				Log.d(logTag, "Consumption successful. Provisioning.");
                
        	}else {
        		// handle error
        		ProvisionApi.reportConsumeResult(purchased.b(), "failure:"+result.b());
        		// logError also opens a dialog, so a failed restore consume is shown to the user
        		// as well as reported.
        		logError("Error while consuming: " + result);
        	}
			
			Log.d(logTag, "End consumption flow.");
		}
	};
	
	void logError(String msg) {
        Log.e(logTag, "**** TrivialDrive Error: " + msg);
        showAlert("Error: " + msg);
    }
	
	void showAlert(String message) {

		// context must be an Activity, because the dialog copies that Activity's window state
		// below through a cast.
		AlertDialog.Builder builder = new AlertDialog.Builder(context,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(message);
        builder.setNeutralButton("OK", null);
        Log.d(logTag, "Showing alert dialog: " + message);

        android.app.AlertDialog dlg = builder.create();
        // The dialog is non-focusable while it is shown. The activity's system UI visibility flags
        // are then copied onto the dialog's decor view before focus is allowed again, so the
        // dialog carries the same system UI state.
        dlg.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
        dlg.show();
        //copy the activity's system UI visibility to the dialog
        dlg.getWindow().getDecorView().setSystemUiVisibility( ( (Activity)context ).getWindow().getDecorView().getSystemUiVisibility() );
         //return back to focusable
        dlg.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
    }
	
	/**
	 * context must be an Activity, because the launch call casts it. sku, account, toAccount and
	 * serverId are captured by the nested callbacks and used in every report and verifyPayment
	 * call here, not values read back from the consumed purchase.
	 */
	public void purchase(final String sku,final String payload,final String account,final String toAccount,final String serverId){
		d.c purchaseFinishedListener = new d.c() {
			
			@Override
			public void a(e result, g purchased) {
				
				if (billingClient == null) return;
                
				// On failure the stored purchase is cleared. Codes -1005 and 1 only log and
				// report, while any other code also fires inAppBilling_purchaseFailed with the
				// payload.
				if (result.d()) {
					ProvisionApi.reportPaymentStatus(sku, "failure:"+result.b());
					Log.d(logTag, "Error purchasing: " + result);
					purchase = null;
					Log.e("IcanSDK", "============error code: "+result.a());
					//no failure notification for these codes
					if(result.a() == -1005 || result.a() == 1){
						
						
					}else{
                		BaseMethod.fireNotification("inAppBilling_purchaseFailed", payload);
					}
				}else{
					ProvisionApi.reportPaymentStatus(sku, "success");
					// The purchase is stored first because each consume attempt reads it back
					// through BaseMethod.getInAppBilling().getPurchase(), together with that
					// helper's billing client. The purchase just stored is the one consumed only
					// when that helper is this instance.
					purchase = purchased;
					//consume purchase and provisioning
					BaseMethod.paymentLoading();
	   			ProvisionApi.reportConsume(sku);

    	   	         // consume purchased product.
					BaseMethod.getInAppBilling().getBillingClient().a(BaseMethod.getInAppBilling().getPurchase(),
						new d.a_2() {
							
							@Override
							public void a(g consumed, e consumeResult) {
								// First consume attempt. On success it reports the consume result
								// and the verify, then calls verifyPayment with the account
								// details given to purchase.
								if (consumeResult.c()) {
									ProvisionApi.reportConsumeResult(sku, "success");
									ProvisionApi.reportVerify(sku);
									ProvisionApi.verifyPayment(account, toAccount, serverId,consumed.d(), consumed.e(),sku);
									
					                Log.d(logTag, "Consumption successful. Provisioning.");
				                } else {
				                	ProvisionApi.reportConsumeResult(sku, "failure:"+consumeResult.b());
				                	// After the first failure is reported and shown, a second
				                	// attempt is posted 1000 ms later. new Handler() binds to the
				                	// Looper of the thread running this callback, and its
				                	// constructor throws if that thread has none.
				                	logError("Error while consuming: " + consumeResult);
				                	//retry in background, up to 3 attempts in total.
		                			new Handler().postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											BaseMethod.getInAppBilling().getBillingClient().a(BaseMethod.getInAppBilling().getPurchase(), 
				                					new d.a_2() {
								    					
								    					@Override
								    					public void a(g retried, e retryResult) {
								    						// Second attempt. A failure here posts a third
								    						// attempt 3000 ms later. Timeline: attempt 1 fails,
								    						// attempt 2 runs about 1 s later, and if it fails,
								    						// attempt 3 runs about 3 s after that.
								    						if (retryResult.c()) {
								    		        			ProvisionApi.reportConsumeResult(sku, "success");
																ProvisionApi.reportVerify(sku);
								    		        			ProvisionApi.verifyPayment(account, toAccount, serverId,retried.d(), retried.e(),sku);
								    		        			
								    		                } else {
								    		                	ProvisionApi.reportConsumeResult(sku, "failure:"+retryResult.b());
								    		                	//try 3rd
								    		                	new Handler().postDelayed(new Runnable()
							    						{
							    							@Override
							    							public void run()
							    							{
							    								BaseMethod.getInAppBilling().getBillingClient().a(BaseMethod.getInAppBilling().getPurchase(), 
							    		                					new d.a_2() {
						    	
							    		                						@Override
							    		                						public void a(g lastTry, e lastResult) {
							    		                							if (lastResult.c()) {
							    		                		        			ProvisionApi.reportConsumeResult(sku, "success");
							    		                								ProvisionApi.reportVerify(sku);
							    		                		        			ProvisionApi.verifyPayment(account, toAccount, serverId,lastTry.d(), lastTry.e(),sku);
							    		                		        			
							    		                			                } else {
							    		                			                	// Only a third failure fires consume_failed_3times,
							    		                			                	// and no further attempt is scheduled. Unlike the
							    		                			                	// first failure, the failed retries open no dialog.
							    		                			                	ProvisionApi.reportConsumeResult(sku, "failure:"+lastResult.b());

							    		                			                	//report to fail
							    		                			                	BaseMethod.fireNotification("consume_failed_3times", null);
							    		                			                }
							    		                						}
					    		                					});
							    							}
							    						}, 3000);// 3 sec
								    		                }
								    					}
								    				});
										}
									}, 1000);// 1 sec 之後
				                }
							}
						});
				}
			}
		};
		 billingClient.a(((Activity)context), sku, 10001, purchaseFinishedListener, payload);
	} 
	
}
