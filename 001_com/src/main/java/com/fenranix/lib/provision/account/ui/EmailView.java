/*
 * Serves three email flows chosen by mode: binding an address, changing it, and confirming a sent
 * verification mail. The constructor requests the user's validation status and builds the whole
 * form only in that callback, so the scroll view stays empty until the reply arrives. In bind and
 * change modes, checkEmailAndShowDialog sends the address; once the user confirms the success
 * dialog, it opens a new EmailView in verify mode preset with the typed address. Verify mode
 * offers a resend through sendVerificationEmail or a return to the root page. Going back to an
 * AccountSelectView makes it reload its buttons.
 */
package com.fenranix.lib.provision.account.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class EmailView extends PageView {
	private Context context;
	private EditText accountField;
	private EditText emailInput;
	private LinearLayout container;
	private int buttonWidth = 274;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private int mode;
	/**
	 * Modes are compared by value in buildForm; any other value shows only the account field
	 * and the badge.
	 */
	public static int MODE_BIND = 1;
	public static int MODE_CHANGE = 2;
	public static int MODE_VERIFY = 3;
	private String presetEmail;
	private boolean hasEmailAuth;
	
	/**
	 * presetEmail may be null or empty, which leaves the email input blank.
	 */
	public EmailView(Context context, String presetEmail, int mode) {
		super(context);
		this.context = context;
		
		this.mode = mode;
		this.presetEmail = presetEmail;
		setTitleBar(true, createIcon(BaseMethod.getDrawable("account_att_tittle"), 157, 27), true);
		ProvisionApi.getValidationStatus(Session.getUserId(), new ApiCallBack(){
			@Override
			public void run(){
				String info = getInfo().get("info");
				try {
					JSONObject obj = new JSONObject(info);
					String status = obj.optString("status");
					
					// An error status or an answer that does not parse skips the auth check but still
					// builds the form, which then shows the unverified badge.
					if(status == null || status.equals("0")){
						JSONObject data = obj.optJSONObject("data");
						// Only the email auth value is read here; any value other than "0" marks
						// the address as verified and switches the badge image.
						status = data.optJSONObject("email").optString("auth");
						if(status != null && status.equals("0") == false){
							hasEmailAuth = true;
						}
					}
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				buildForm();
			}
		});
		
		Animation inAnimation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, inAnimation, null);
	}
	

	@Override
	protected void applyLayoutParams(){
		super.applyLayoutParams();
		centerContent();
	}
	
	private void centerContent() {
		scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(buttonWidth))/2, 0, 0, 0);
	}

	/**
	 * Rows are added top to bottom in a fixed order: account field, auth badge, email input, then
	 * the buttons for the mode.
	 */
	private void buildForm() {
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(buttonWidth), -1, 0,0,0,0));
		
		centerContent();
		
		BaseMethod.initAccountField(accountField, buttonWidth, container);
		
		// The badge gets a null listener, so it only displays the auth state.
		if(!hasEmailAuth){
			BaseMethod.initButton(BaseMethod.getDrawable("att_mail_2"), buttonWidth, null, container);
		}else{
			BaseMethod.initButton(BaseMethod.getDrawable("att_mail_1"), buttonWidth, null, container);
		}
		
		emailInput = new EditText(context);
		emailInput.setSingleLine();
		if(presetEmail != null && presetEmail.length()>0){
			emailInput.setText(presetEmail);
		}
		if(mode == MODE_BIND){
			BaseMethod.inputField(BaseMethod.getDrawable("account_mail_field1"), buttonWidth, emailInput, false, container, 180);
		}else if(mode == MODE_CHANGE){
			BaseMethod.inputField(BaseMethod.getDrawable("account_new_email"), buttonWidth, emailInput, false, container, 170);
		}else if(mode == MODE_VERIFY){
			// Verify mode locks the field, so a resend uses the address carried over from the page
			// that sent the first mail.
			emailInput.setEnabled(false);
			BaseMethod.inputField(BaseMethod.getDrawable("account_mail_field2"), buttonWidth, emailInput, false, container, 180);
		}
		
		// Change mode gets a submit and a cancel that goes back, bind mode only a submit, and
		// verify mode a resend and a return to the root.
		if(mode == MODE_CHANGE){
			OnClickListener checkListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					checkEmailAndShowDialog();
				}
			};
			int background = BaseMethod.getDrawable("account_confirm_email");
			BaseMethod.initButton(background, buttonWidth, checkListener, container);
			
			OnClickListener cancelListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					goBack();
				}
			};
			background = BaseMethod.getDrawable("account_cancel_email");
			BaseMethod.initButton(background, buttonWidth, cancelListener, container);
		}else if(mode == MODE_BIND){
			OnClickListener checkListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					checkEmailAndShowDialog();
				}
			};
			int background = BaseMethod.getDrawable("account_mail_button1");
			BaseMethod.initButton(background, buttonWidth, checkListener, container);
		}else if(mode == MODE_VERIFY){
			OnClickListener resendListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					sendVerificationEmail();
				}
			};
			int background = BaseMethod.getDrawable("account_mail_button2");
			BaseMethod.initButton(background, buttonWidth, resendListener, container);
			
			OnClickListener returnListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					// active keeps repeated taps from popping more than once.
					if(active){
						return;
					}
					active = true;
					popToRoot();
				}
			};
			background = BaseMethod.getDrawable("account_mail_return");
			BaseMethod.initButton(background, buttonWidth, returnListener, container);
		}
		
		scrollView.addView(container); //container is added to scroll
	}
	
	/**
	 * Sends the same validation request as checkEmailAndShowDialog but stays on this page and
	 * reports the outcome in a plain alert.
	 */
	private void sendVerificationEmail(){
		BaseMethod.hideKeyboard();
		String email = emailInput.getText().toString();
		// An address that fails isValidEmail shows a format error and sends nothing.
		if(isValidEmail(email)){
			ProvisionApi.doValidation(Session.getUserId(), null, null, false, email, new ApiCallBack(){
				@Override
				public void run(){
					String info = getInfo().get("info");
					try {
						JSONObject obj = new JSONObject(info);
						String status = obj.optString("status");
						
						if(status != null && status.equals("0")){
							BaseMethod.newAlertDialog("訊息", "請至信箱收取驗證信");
						}else{
							BaseMethod.newAlertDialog("錯誤", obj.optString("message"));
						}
						
					}catch(JSONException ex){
						ex.printStackTrace();
						BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
					}
				}
			});
		}else{
			BaseMethod.newAlertDialog("錯誤", "請輸入格式正確的email");
		}
	}
	
	/**
	 * On status "0", shows a dialog whose OK button opens the verify page. Any other status shows
	 * the server's message, and a reply that does not parse shows a generic error.
	 */
	private void checkEmailAndShowDialog(){
		BaseMethod.hideKeyboard();
		String email = emailInput.getText().toString();
		if(isValidEmail(email)){
			ProvisionApi.doValidation(Session.getUserId(), null, null, false, email, new ApiCallBack(){
				@Override
				public void run(){
					String info = getInfo().get("info");
					try {
						JSONObject obj = new JSONObject(info);
						String status = obj.optString("status");
						
						if(status != null && status.equals("0")){
							AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setMessage("請至信箱收取驗證信")
							.setPositiveButton("確定", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openResendView();
								}
							}).create();
							
							// Same unfocusable-then-clear sequence as in PasswordChangeView;
							// context must be an Activity.
							dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
							dialog.show();
							dialog.getWindow().getDecorView().setSystemUiVisibility(((Activity) EmailView.this.context).getWindow().getDecorView().getSystemUiVisibility());
							dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
						}else{
							BaseMethod.newAlertDialog("錯誤", obj.optString("message"));
						}
						
					}catch(JSONException ex){
						ex.printStackTrace();
						BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
					}
				}
			});
		}else{
			BaseMethod.newAlertDialog("錯誤", "請輸入格式正確的email");
		}
	}
	
	/**
	 * The new page takes the address from this input at the moment OK is pressed.
	 */
	private void openResendView(){
		BaseMethod.openView(this, new EmailView(context, emailInput.getText().toString(), MODE_VERIFY));
	}
	
	private boolean isValidEmail(String email){
		if(email == null || email.length()<=0){
			return false;
		}
		if(email.indexOf("@") <= 0 || email.indexOf(".")<=0){
			return false;
		}
		return true;
	}


	@Override
	protected void showPrevious(ViewGroup target) {
		super.showPrevious(target);
		// Going back to the selection page reloads its buttons, so the badges reflect the latest
		// server status.
		if(target instanceof AccountSelectView){
			((AccountSelectView)target).reloadAuthButtons();
		}
	}
}
