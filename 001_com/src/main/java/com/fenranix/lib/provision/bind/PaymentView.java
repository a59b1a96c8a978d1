/*
 * Builds a scrollable payment page whose rows depend on the session's payment channel and, for the
 * default channel, on the in-app billing setup state. The constructor sends requests and registers
 * notification listeners. The replies arrive in callbacks that first create a container with
 * buildPaymentList and then fill it with addPaymentItem, so the container must exist before any
 * row is added. The loaded and listLoadFailed fields and InAppBillingHelper's setupStarted and
 * setupSucceeded flags are shared by those callbacks and the click handlers, and they decide what
 * is drawn and what a tap does. Purchase outcomes come back as notifications that hide the
 * progress indicator and either show dialogs or fire follow-up notifications.
 */
package com.fenranix.lib.provision.bind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltatro.friday.platform.HfPayInfo;
import com.teltatro.friday.platform.HfPlatform;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.billing.InAppBillingHelper;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.OnCreateExtra;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on PageView's active, fullWidth, pageWidth and scrollView members; active also serves as
 * the guard that lets a link row leave the page only once.
 */
public class PaymentView extends PageView {

    private Context            context;
    private LinearLayout       itemContainer;
    private String             account;
    private String             toAccount;
    private String             serverId;
    /**
     * A Boolean object, set to true once a payment-list request has been sent or when billing
     * setup throws; buildPaymentList draws the Play button only when it is true and inAppEnabled
     * holds.
     */
    private Boolean            loaded    = false;
    private boolean            inAppEnabled = true;
    /**
     * Set only when the payment-list JSON cannot be parsed; its only effect is the wording of the
     * billing-error dialog.
     */
    private boolean            listLoadFailed = false;
    private JSONArray          productList;
    /**
     * Unscaled design width of a row; each use passes it through getScaleSize, and centerContent
     * derives the left padding from it.
     */
    private int                itemWidth = 274;
    /**
     * Used for the payment-list and product-list requests, the verify report, the carrier purchase
     * and the in-app purchase.
     */
    private String             productId;
    private String             payload;
    /**
     * "W" on Wi-Fi and "G" otherwise, fixed once in the constructor and sent with the payment-list
     * request.
     */
    private String             networkType;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this view, so the
     * delayed setup runs on that thread.
     */
    private Handler            handler = new Handler();

    /**
     * Called from the function-status callback only while setupStarted is false.
     */
    public void startBillingSetup() {
        // Billing setup starts 300 ms later on this view's handler. setupStarted is raised
        // only after startSetup returns, so a throw leaves it false and marks loaded instead.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseMethod.getInAppBilling().getBillingClient().startSetup(BaseMethod.getInAppBilling().queryListener);
                    InAppBillingHelper.setupStarted = true;
                } catch (Exception e) {
                    // Marking loaded lets a later buildPaymentList still draw the Play button;
                    // because setupStarted stays false, tapping that button shows the
                    // billing-error dialog.
                    loaded = true;
                }
            }
        }, 300L);
    }

    public void hideLoading() {
        hideProgress();
    }

    public PaymentView(Context context, String account, String toAccount, String serverId, String productId, boolean inAppEnabled) {
        super(context);
        // Clears the inherited flag so the first tap on a link row is accepted.
        active = false;
        this.inAppEnabled = inAppEnabled;
        this.context = context;
        this.account = account;
        this.toAccount = toAccount;
        this.serverId = serverId;
        this.productId = productId;
        // The progress stays up until the payment-list handler, afterQueryPurchase,
        // paymentView_loadEnd or a failure notification hides it.
        showProgress("載入中");

        this.setTitleBar(false, createIcon(BaseMethod.getDrawable("save_title"), 163, 27), true);
        BaseMethod.applyAnimation(this, AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right")), null);

        if (BaseMethod.checkIfWifi())
            networkType = "W";
        else
            networkType = "G";

        // Default channel has three cases: billing already set up or in-app disabled sends the
        // request at once with the inAppEnabled flag; setup not yet started sends it at once
        // without the flag; setup started but not finished waits for the success notification
        // before sending.
        if (Session.getPaymentChannel().equals(OnCreateExtra.PaymentChannel.PROVIDER_DEFAULT)) {
            if (loaded || InAppBillingHelper.setupSucceeded || !inAppEnabled) {
                loaded = true;
                ProvisionApi.requestPaymentList(account, toAccount, networkType, serverId, productId, inAppEnabled);
            } else {
                if (!InAppBillingHelper.setupStarted) {
                    loaded = true;
                    ProvisionApi.requestPaymentList(account, toAccount, networkType, serverId, productId);
                } else {
                    // The request is deferred until the setup-success notification fires; if it
                    // never fires, no payment list is requested and the progress stays up.
                    BaseMethod.listenNotification("inAppBilling_startSetupSuccess", new ApiCallBack() {
                        @Override
                        public void run() {
                            loaded = true;
                            ProvisionApi.requestPaymentList(PaymentView.this.account, PaymentView.this.toAccount, networkType, PaymentView.this.serverId, PaymentView.this.productId);
                        }
                    });
                }

            }
        } else if (Session.getPaymentChannel().equals(OnCreateExtra.PaymentChannel.PROVIDER_FETNET)) {
            // This channel sends no payment-list request; the reply builds the single carrier row
            // itself. A status other than "0" shows an alert and builds nothing, and malformed
            // JSON is only logged.
            ProvisionApi.getProductList(this.account, this.productId, new ApiCallBack() {
                @Override
                public void run() {
                    String info = getInfo().get("info");
                    try {
                        JSONObject o = new JSONObject(info);
                        String status = o.optString("status");

                        if (status != null && status.equals("0")) {
                            productList = o.optJSONArray("data");
                            buildPaymentList();
                        } else {
                            BaseMethod.newAlertDialog("錯誤", "無法取得商品資訊");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Runs for every channel. Session readiness follows whether status equals "0", and a parse
        // failure leaves it unchanged. The billing setup is still started afterwards, even when
        // parsing failed.
        ProvisionApi.queryFuncStatusTwo(new ApiCallBack() {
            @Override
            public void run() {
                String info = getInfo().get("info");
                try {
                    JSONObject o = new JSONObject(info);
                    String status = o.optString("status");

                    if (status != null && status.equals("0")) {
                        Session.setReady(true);
                    } else {
                        Session.setReady(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!InAppBillingHelper.setupStarted)
                    startBillingSetup();
            }
        });

        // buildPaymentList runs first because it creates the container that addPaymentItem appends
        // to; each notification appends a fresh container to the scroll view. Rows added before a
        // parse error stay, and the loading indicator is hidden either way.
        BaseMethod.listenNotification("api_paymentlist", new ApiCallBack() {
            public void run() {
                buildPaymentList();

                String info = getInfo().get("info");
                try {
                    JSONObject o = new JSONObject(info);
                    JSONArray list = o.getJSONArray("paymentlist");

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        String name = item.optString("name");
                        final String link = item.optString("link");

                        addPaymentItem(name, link);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listLoadFailed = true;
                }

                hideLoading();
            }
        });

        BaseMethod.listenNotification("api_sdkpayment_verify", new ApiCallBack() {
            @Override
            public void run() {
                // Called before parsing, so it runs even when the response cannot be read.
                BaseMethod.paymentLoadEnd();

                String info = getInfo().get("info");
                try {
                    JSONObject o = new JSONObject(info);
                    String status = o.optString("status");
                    String message = o.optString("message");

                    // The verify result is reported before any dialog. "error" equal to "true"
                    // wins over status, and a missing status counts as a failure. Unparseable JSON
                    // shows the generic error of a failed request and fires no purchase notification.
                    ProvisionApi.reportVerifyResult(productId, "status:" + status + "; message:" + message);

                    if (o.optString("error") != null && o.optString("error").equals("true")) {
                        BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
                    } else if (o.optString("status") != null && !o.optString("status").equals("0")) {
                        BaseMethod.newAlertDialog("錯誤", message);
                        BaseMethod.fireNotification("afterFailedPurchase", null);
                    } else {
                        BaseMethod.fireNotification("afterPurchase", null);
                    }
                } catch (JSONException e) {
                    BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
                }
            }
        });

        BaseMethod.listenNotification("consume_failed_3times", new ApiCallBack() {
            @Override
            public void run()  {
                hideProgress();

                // The dialog cannot be cancelled, so afterFailedPurchase fires only when the user
                // presses the positive button.
                AlertDialog.Builder dlgConfirm = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                dlgConfirm.setTitle("錯誤")
                        .setMessage("付款成功，驗證失敗，交易將於下次登入或儲值時自動重試")
                        .setCancelable(false).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                BaseMethod.fireNotification("afterFailedPurchase", null);
                            }
                        });

                final AlertDialog dialog = dlgConfirm.create();
                // The window is made non-focusable before show so that it copies the activity's
                // system UI visibility flags without taking focus first; this requires context to
                // be an Activity.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                dialog.getWindow()
                        .getDecorView()
                        .setSystemUiVisibility(
                                ((Activity)context).getWindow()
                                        .getDecorView()
                                        .getSystemUiVisibility()
                        );
                // Clearing the flag after the copy lets the dialog receive focus and key input
                // again.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });

        // Hides the progress shown by a Play button tap before showing the failure alert.
        BaseMethod.listenNotification("inAppBilling_purchaseFailed", new ApiCallBack() {
            public void run() {
                hideProgress();
                BaseMethod.newAlertDialog("錯誤", "購買失敗，請稍後再試");
            }
        });

        // Other code shows and hides this page's progress through this notification and the next
        // one.
        BaseMethod.listenNotification("paymentView_loading", new ApiCallBack() {
            public void run() {
                showProgress("載入中");
            }
        });

        BaseMethod.listenNotification("paymentView_loadEnd", new ApiCallBack() {
            public void run() {
                hideProgress();
            }
        });

        // Hides the initial loading indicator once a purchase query reports back.
        BaseMethod.listenNotification("afterQueryPurchase", new ApiCallBack() {
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * Adds one link row to itemContainer, so buildPaymentList must have run first; the row is
     * sized from itemWidth with 5 units of vertical padding.
     */
    private void addPaymentItem(String name, final String link) {
        LinearLayout group = new LinearLayout(context);
        group.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(itemWidth), -2, 0, 0, 0, 0));
        group.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        RelativeLayout inner = new RelativeLayout(context);
        inner.setLayoutParams(BaseMethod.initLayoutParams(-1, -2, 0, 0, 0, 0));
        group.addView(inner);

        ImageView bg = new ImageView(context);
        bg.setImageResource(BaseMethod.getDrawable("ican_whitebg_btn"));
        bg.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35)));
        inner.addView(bg);

        TextView title = new TextView(context);
        title.setText(name);
        title.setTextColor(Color.DKGRAY);
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        title.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(itemWidth), BaseMethod.getScaleSize(35)));
        title.setTextSize(16);
        inner.addView(title);

        group.setClickable(true);

        group.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Ignores further taps once one tap has started leaving the page; nothing in this
                // class sets active back to false.
                if (active) {
                    return;
                }

                active = true;
                // Slides this view left by its full width over 300 ms and fires
                // afterLeavePaymentView when done.
                BaseMethod.applyAnimation(PaymentView.this, -fullWidth, 0, 300, "afterLeavePaymentView");

                // The web page is added to this view's parent rather than to this view, so the
                // parent must be a ViewGroup.
                WebPageView page = new WebPageView(context, link, false);
                page.setIs3rd(true);
                ((ViewGroup)PaymentView.this.getParent()).addView(page);
            }
        });

        itemContainer.addView(group);
    }

    /**
     * Centering is redone after the base class recomputes its sizes, because the padding depends
     * on pageWidth.
     */
    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();
        centerContent();
    }

    private void centerContent() {
        // Left padding centers one row, using integer division: for example a pageWidth of 720 and
        // a scaled width of 548 give (720 - 548) / 2 = 86.
        scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(this.itemWidth)) / 2, 0, 0, 0);
    }

    /**
     * Creates a new vertical container on each call and ends by appending it to the scroll view;
     * the channel and the loaded and inAppEnabled flags decide which single row, if any, goes in
     * first.
     */
    private void buildPaymentList() {
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        itemContainer.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(itemWidth), -1, 0, 0, 0, 0));
        itemContainer.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        centerContent();

        if (Session.getPaymentChannel().equals(OnCreateExtra.PaymentChannel.PROVIDER_FETNET)) {
            LinearLayout group = new LinearLayout(context);
            group.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(itemWidth), -2, 0, 0, 0, 0));
            group.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

            RelativeLayout inner = new RelativeLayout(context);
            inner.setLayoutParams(BaseMethod.initLayoutParams(-1, -2, 0, 0, 0, 0));
            group.addView(inner);

            ImageView bg = new ImageView(context);
            bg.setImageResource(BaseMethod.getDrawable("ican_whitebg_btn"));
            bg.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35)));
            inner.addView(bg);

            TextView title = new TextView(context);
            title.setText("遠傳電信");
            title.setTextColor(Color.DKGRAY);
            title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            title.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(itemWidth), BaseMethod.getScaleSize(35)));
            title.setTextSize(16);
            inner.addView(title);

            group.setClickable(true);

            group.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Only the first product in productList is used; its "desc" becomes the name
                    // and "imoney" the price, and optDouble gives NaN when that key is missing.
                    JSONObject productInfo = productList.optJSONObject(0);
                    Log.e("provision", "productInfo:" + productInfo.toString());

                    HfPlatform hf = HfPlatform.getInstance();
                    HfPayInfo hfInfo = new HfPayInfo();
                    hfInfo.setProductName(productInfo.optString("desc"));
                    hfInfo.setProductPrice(productInfo.optDouble("imoney"));
                    hfInfo.setProductId(productId);
                    // The customer id is "account|serverId".
                    hfInfo.setCustId(account + "|" + serverId);
                    // The purchase needs context to be an Activity.
                    hf.buy(hfInfo, (Activity)context);
                }
            });

            itemContainer.addView(group);
        } else if (this.loaded && this.inAppEnabled == true) {
            LinearLayout group = new LinearLayout(this.context);
            // This row uses -1, which is MATCH_PARENT, for its width, while the other rows use the
            // scaled itemWidth.
            group.setLayoutParams(BaseMethod.initLinearLayoutParams(-1, -2, 0, 0, 0, 0));
            group.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

            RelativeLayout inner = new RelativeLayout(this.context);
            inner.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));

            ImageView iabItem = new ImageView(this.context);
            iabItem.setImageResource(BaseMethod.getDrawable("googleplay_btn"));
            iabItem.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(itemWidth), BaseMethod.getScaleSize(35)));
            iabItem.setClickable(true);

            iabItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // setupStarted stays false when setup threw or never started, so the
                        // tap shows an error instead of buying.
                        if (!InAppBillingHelper.setupStarted) {
                            String errMsg = "Google Billing 初始異常，請檢查軟硬體環境是否支援或選擇其他付費方式。";

                            if (listLoadFailed) {
                                errMsg = "Google Billing 初始異常，請檢查軟硬體環境是否支援。";
                            }

                            BaseMethod.newAlertDialog("錯誤", errMsg);
                        }

                        else {
                            // Encoded purchase payload: account|toAccount|serverId|product|extra
                            payload = android.a.a.a_2.a((account + "|" + toAccount + "|" + (serverId == null ? "0" : serverId) + "|" + productId + "|" + GameProxy.extra).getBytes());

                            // A busy billing client refuses a new purchase and shows a message
                            // instead; otherwise progress is shown and product ids are reported
                            // before the purchase call.
                            if (!BaseMethod.getInAppBilling().getBillingClient().isBusy()) {
                                showProgress("請稍候");
                                ProvisionApi.reportProductIds();
                                BaseMethod.getInAppBilling().purchase(productId, payload, account, toAccount, serverId);
                            } else {
                                BaseMethod.newAlertDialog("訊息", "前次消費處理中，請稍後再試");
                            }
                        }

                    } catch (RemoteException r) {

                        r.printStackTrace();
                    }
                }
            });
            inner.addView(iabItem);

            group.addView(inner);
            itemContainer.addView(group);
        }

        // The container is appended after its rows are built; later addPaymentItem calls still
        // append to it through the itemContainer field.
        this.scrollView.addView(itemContainer);
    }

    /**
     * Only delegates to PageView's close.
     */
    @Override
    public void close() {
        super.close();
    }
}
