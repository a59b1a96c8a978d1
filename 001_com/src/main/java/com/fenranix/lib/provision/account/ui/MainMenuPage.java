/*
 * Builds the account home menu once a function-status query answers. The menu has a button to
 * account selection, a password-change button only when Session.isIcanUser() is true, a
 * payment-record button and a support button that opens the system browser. The status answer sets
 * the shared message field, which later decides whether the record button opens PaymentRecordPage
 * or shows that message in an alert. Status "0" or "6" also deletes stored local transactions
 * dated before the answer's "data" value. goBack unregisters every receiver held in the receivers
 * list from the local broadcast manager.
 */
package com.fenranix.lib.provision.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.bind.PageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account home menu. Its buttons exist only after the status query answers.
 */
public class MainMenuPage extends PageView {

	private int fieldWidth = 274;
	private Context context;
	private EditText accountField;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private LinearLayout layout;
	private String message;
	/**
	 * Handler built with no looper argument, so the delayed query is posted to the looper of the
	 * thread that constructs the page.
	 */
	private Handler handler = new Handler();

	public MainMenuPage(Context context) {
		super(context);
		this.context = context;

		setTitleBar(false, createIcon(BaseMethod.getDrawable("index_tittle"),157, 27), true);

		// The query starts 300 ms after construction, and the menu is built in the callback, also
		// when the answer does not parse.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ProvisionApi.queryFuncStatus(new ApiCallBack() {
					@Override
					public void run() {
						// The raw response body is read from the "info" entry of the callback's
						// info map.
						String responseText = getInfo().get("info");
						try {
							JSONObject ret = new JSONObject(responseText);
							String status = ret.optString("status");
							String beforeDate = ret.optString("data");

							// Both "0" and "6" prune old local transactions, but only "0" clears
							// message below, so after "6" the record button shows the server
							// message instead of opening the page.
							if ((status != null) && (status.equals("0") || status.equals("6"))) {
								DbHelper.getInstance(MainMenuPage.this.context).deleteTransactionsBefore(
										beforeDate);
							}
							
							if ((status != null) && status.equals("0")) {
								message = null;
							} else {
								// Any status other than "0", including a missing one, stores the
								// server message; optString gives "" when it is absent, so the
								// record button then shows an empty alert rather than opening the
								// page.
								message = ret.optString("message");
							}

						} catch (JSONException e) {
							// After a parse failure message keeps its earlier value, null on first
							// load, so the record button still opens the record page.
							e.printStackTrace();
						}
						buildForm();
					}
				});
			}
		}, 300);

		 BaseMethod.applyAnimation(this, AnimationUtils.loadAnimation(context, BaseMethod
		 .getAnim("in_from_right")), null);
		 
	}
	
	@Override
	public void goBack() {
		super.goBack();

		for (int x = 0; x < receivers.size(); x++) {
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(x));
		}
	}


	@Override
	protected void applyLayoutParams() {
		super.applyLayoutParams();
		centerContent();
	}

	private void centerContent() {
		scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(fieldWidth))/2,0, 0, 0);
	}

	private void buildForm() {

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams layoutParams = BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(fieldWidth),
				LayoutParams.MATCH_PARENT, 0, 0, 0, 0);
		layout.setLayoutParams(layoutParams);

		// buildForm runs from the delayed callback, possibly after applyLayoutParams has already
		// run, so the centering padding is applied again here.
		centerContent();

		BaseMethod.initAccountField(accountField, fieldWidth, layout);

		OnClickListener accountListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (active) {
					return;
				}

				active = true;
				BaseMethod.openView(MainMenuPage.this, new AccountSelectView(context));
			}
		};

		BaseMethod.initButton(BaseMethod.getDrawable("account_index_1"), fieldWidth, accountListener, layout);


		// Without this button the record and support buttons move up one place in the column.
		if (Session.isIcanUser()) {
			// 變更密碼
			OnClickListener changePassword = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (active) {
						return;
					}

					active = true;
					BaseMethod.openView(MainMenuPage.this, new PasswordChangeView(context));
				}
			};

			BaseMethod.initButton(BaseMethod.getDrawable("account_index_2"), fieldWidth, changePassword, layout);
		}

		// ================儲值紀錄=================
		OnClickListener record = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (active) {
					return;
				}

				// message is null only after a status "0" answer, or after a parse failure when no
				// message was stored before.
				if (message == null) {
					active = true;
					BaseMethod.openView(MainMenuPage.this, new PaymentRecordPage(context));
				} else {
					BaseMethod.newAlertDialog("訊息", message);
				}
			}
		};
		BaseMethod.initButton(BaseMethod.getDrawable("account_index_3"), fieldWidth, record, layout);

		// ============== 客服中心=================

		OnClickListener supportListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button skips the active check, so each tap starts a new browser intent.
				openSupportUrl();
			}
		};
		BaseMethod.initButton(BaseMethod.getDrawable("account_index_4"), fieldWidth, supportListener, layout);

		scrollView.addView(layout);
	}

	private void openSupportUrl() {
		final String supportUrl = ProvisionApi.getSupportUrl();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		// The URL from ProvisionApi is parsed as it is, and the system picks the activity that
		// handles the VIEW intent for it.
		browserIntent.setData(Uri.parse(supportUrl));
		context.startActivity(browserIntent);
	}
}
