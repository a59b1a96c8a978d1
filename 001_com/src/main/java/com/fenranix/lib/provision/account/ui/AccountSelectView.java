/*
 * Shows the account-verification menu: a vertical container centered in the inherited scroll view
 * holds the account field and, once the server answers, a mobile button and an email button. The
 * constructor builds the container and field, then requests the session user's validation status.
 * parseAccountInfo reads both auth flags from that reply and only then calls addAuthButtons, so
 * the click listeners see flags and info objects from the same response. reloadAuthButtons repeats
 * the request when EmailView returns here.
 */
package com.fenranix.lib.provision.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.bind.PageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSelectView extends PageView {
	private Context context;
	private EditText accountField;
	private LinearLayout container;
	private LinearLayout mobileButton;
	private LinearLayout emailButton;
	private int buttonWidth = 274;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private boolean hasMobileAuth = false;
	private boolean hasEmailAuth = false;
	private JSONObject mobileInfo;
	private JSONObject emailInfo;
	
	public AccountSelectView(Context context) {
		super(context);
		this.context = context;
		
		buildContainer();
		initAccountInput();
		
		ProvisionApi.getValidationStatus(Session.getUserId(), new ApiCallBack(){
			@Override
			public void run(){
				String info = getInfo().get("info");
				parseAccountInfo(info);
			}
		});
		
		setTitleBar(true, createIcon(BaseMethod.getDrawable("account_att_tittle"), 157, 27), true);
		Animation inAnimation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, inAnimation, null);
	}
	
	/**
	 * Any status other than "0" shows the server's message and returns before any button is added.
	 * For mobile and email alike, any auth value other than "0" counts as verified.
	 */
	private void parseAccountInfo(String info){
		try {
			JSONObject obj = new JSONObject(info);
			String status = obj.optString("status");
			
			if(status != null && status.equals("0") == false){
				BaseMethod.newAlertDialog("錯誤", obj.optString("message"));
				return;
			}
			
			JSONObject data = obj.optJSONObject("data");
			mobileInfo = data.optJSONObject("mobile");
			String auth = mobileInfo.optString("auth");
			if(auth != null && auth.equals("0") == false){
				hasMobileAuth = true;
			}
			
			emailInfo = data.optJSONObject("email");
			auth = emailInfo.optString("auth");
			if(auth != null && auth.equals("0") == false){
				hasEmailAuth = true;
			}
			
			addAuthButtons();
		}catch(JSONException ex){
			ex.printStackTrace();
			// A reply that does not parse as JSON adds no buttons.
			BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
		}
	}
	
	/**
	 * Clears flags, info and both buttons before asking again, so the parse that follows appends
	 * one fresh pair instead of a second pair.
	 */
	public void reloadAuthButtons(){
		hasMobileAuth = false;
		mobileInfo = null;
		hasEmailAuth = false;
		emailInfo = null;
		
		container.removeView(emailButton);
		container.removeView(mobileButton);
		emailButton = null;
		mobileButton = null;
		
		ProvisionApi.getValidationStatus(Session.getUserId(), new ApiCallBack(){
			@Override
			public void run(){
				String info = getInfo().get("info");
				parseAccountInfo(info);
			}
		});
	}
	

	@Override
	public void goBack() {
		super.goBack();
		
		// Unregisters every receiver held in receivers after the base class has handled going
		// back.
		for(int ii=0; ii<receivers.size(); ii++){
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(ii));
		}
	}

	@Override
	protected void applyLayoutParams(){
		super.applyLayoutParams();
		centerContent();
	}
	
	private void centerContent() {
		// Left padding centers the fixed-width column: with pageWidth 800 and a scaled width of
		// 274, the padding is (800 - 274) / 2 = 263.
		scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(buttonWidth))/2, 0, 0, 0);
	}
	
	private void buildContainer(){
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(buttonWidth), -1, 0,0,0,0));
		
		centerContent();
		
		scrollView.addView(container); //container is added to scroll
	}
	
	private void initAccountInput() {
		BaseMethod.initAccountField(accountField, buttonWidth, container);
	}
	
	OnClickListener mobileClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// active blocks a second tap from opening another page while one is already opening.
			if(active){
				return;
			}
			active = true;
			PageView newView = null;
			// Verified mobile opens the confirm page, otherwise the verify page in phone mode;
			// both get the mobile object from the last reply.
			if(hasMobileAuth){
				newView = new PhoneConfirmView(context, mobileInfo);
			}else{
				newView = new PhoneVerifyView(context, mobileInfo, PhoneVerifyView.MODE_PHONE);
			}
			BaseMethod.openView(AccountSelectView.this, newView);
		}
	};
	
	OnClickListener emailClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(active){
				return;
			}
			active = true;
			PageView newView = null;
			// Verified email opens AttMailPage with the email object, otherwise EmailView in bind
			// mode with no preset address.
			if(hasEmailAuth){
				newView = new AttMailPage(context, emailInfo);
			}else{
				newView = new EmailView(context, null, EmailView.MODE_BIND);
			}
			BaseMethod.openView(AccountSelectView.this, newView);
		}
	};
	
	private void addAuthButtons(){
		// Phone uses att_phone_2 when verified, while email uses att_mail_1 when verified, the
		// same email mapping as the badge in EmailView.buildForm.
		int resId = BaseMethod.getDrawable("att_phone_1");
		if(hasMobileAuth){
			resId = BaseMethod.getDrawable("att_phone_2");
		}
		mobileButton = BaseMethod.initButton(resId, buttonWidth, mobileClickListener, container);
		
		resId = BaseMethod.getDrawable("att_mail_2");
		if(hasEmailAuth){
			resId = BaseMethod.getDrawable("att_mail_1");
		}
		emailButton = BaseMethod.initButton(resId, buttonWidth, emailClickListener, container);
	}
	
}
