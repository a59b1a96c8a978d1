/*
 * Payment screen built on BaseGameActivity. Its five payment fields come from the launch intent on
 * a fresh start, or from the saved bundle after recreation, and are written back when Android
 * saves state. onCreate restores them through the base class and sets up in-app billing for the
 * default channel when the Play store is installed. It then passes the fields to
 * GameProxy.openPayment. Each purchase outcome broadcast disposes the billing client, closes
 * GameProxy and finishes the activity after a short delay.
 */
package com.fenranix.lib.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

public class PaymentAct extends BaseGameActivity {
    /**
     * Payment details for the current purchase; any of them is null when the intent or bundle
     * lacks its key.
     */
    String account, toAccount;
    String productId, serverId, extra;

    /**
     * The extra names match the keys read by restoreState, so an intent built here fills every
     * field on launch.
     */
    public Intent createPaymentIntent(Context context, String account, String toAccount, String productId, String serverId, String extra) {
        Intent intent = new Intent(context, getClass());
        intent.putExtra("account", account);
        intent.putExtra("toAccount", toAccount);
        intent.putExtra("productId", productId);
        intent.putExtra("serverId", serverId);
        intent.putExtra("extra", extra);
        return intent;
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        // Null fields are left out of the bundle; Bundle.getString then returns null for the
        // missing key, so the field comes back as null.
        if (account != null) {
            savedInstanceState.putString("account", account);
        }
        if (toAccount != null) {
            savedInstanceState.putString("toAccount", toAccount);
        }
        if (productId != null) {
            savedInstanceState.putString("productId", productId);
        }
        if (serverId != null) {
            savedInstanceState.putString("serverId", serverId);
        }
        if (extra != null) {
            savedInstanceState.putString("extra", extra);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, so saved values take precedence
        // over the launch intent.
        if (savedInstanceState != null) {
            account = savedInstanceState.getString("account");
            toAccount = savedInstanceState.getString("toAccount");
            productId = savedInstanceState.getString("productId");
            serverId = savedInstanceState.getString("serverId");
            extra = savedInstanceState.getString("extra");
        } else {
            account = getIntent().getStringExtra("account");
            toAccount = getIntent().getStringExtra("toAccount");
            productId = getIntent().getStringExtra("productId");
            serverId = getIntent().getStringExtra("serverId");
            extra = getIntent().getStringExtra("extra");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls restoreState, so the fields are set before openPayment below reads
        // them.
        super.onCreate(savedInstanceState);
        // in-app billing is only set up for the default payment channel
        if ( GameProxy.createExtra.getPaymentChannel().equals( OnCreateExtra.PaymentChannel.PROVIDER_DEFAULT ) ) {
            if (BaseMethod.isGooglePlayInstalled(PaymentAct.this)) {
                Log.w("info", "== InAppBilling initializing");
                BaseMethod.initInAppBilling();
            }
            else {
                Log.e("error", "google play store was not installed");
            }
        }
        // Runs whatever the channel or billing setup outcome; any field may be null if the intent
        // did not carry it.
        GameProxy.openPayment(this.account, this.toAccount, this.productId, this.serverId, this.extra);
        registerCloseCallbacks();
    }

    @Override
    void registerCloseCallbacks() {
        super.registerCloseCallbacks();
        // Close the payment screen once a purchase has finished, been cancelled or failed
        listenForBroadcast("afterPurchase", new ApiCallBack() {
            @Override
            public void run() {
                // The billing client is disposed only when an in-app billing object exists, for
                // example one initialized in onCreate.
                if (BaseMethod.getInAppBilling() != null) BaseMethod.getInAppBilling().getBillingClient().dispose();
                GameProxy.close();
                // finish runs 300 ms later on the main UI handler, after GameProxy.close has
                // already been called.
                BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
            }
        });
        // Same steps as afterPurchase: dispose billing if present, close GameProxy, finish after
        // 300 ms.
        listenForBroadcast("afterCancelPurchase", new ApiCallBack() {
            @Override
            public void run() {
                if (BaseMethod.getInAppBilling() != null) BaseMethod.getInAppBilling().getBillingClient().dispose();
                GameProxy.close();
                BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
            }
        });
        // Handled the same way as the other two outcomes; like every listenForBroadcast action, it
        // only fires when the broadcast carries extras.
        listenForBroadcast("afterFailedPurchase", new ApiCallBack() {
            @Override
            public void run() {
                if (BaseMethod.getInAppBilling() != null) BaseMethod.getInAppBilling().getBillingClient().dispose();
                GameProxy.close();
                BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
            }
        });
    }
}
