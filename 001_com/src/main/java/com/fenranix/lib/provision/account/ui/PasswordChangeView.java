/*
 * Shows a password-change form centered in the inherited scroll view, with the account field, old,
 * new and confirm inputs, and a submit button. submitPasswordChange checks the inputs locally,
 * then calls changePassword under a progress dialog. The reply either opens a success dialog whose
 * OK button logs the user out or shows the server's message. The inherited active flag is set
 * before the request and cleared at the end of the callback, so only one request runs at a time.
 */
package com.fenranix.lib.provision.account.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.bind.PageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChangeView extends PageView {
	private Context context;
	private EditText accountField;
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
	private LinearLayout container;
	private int buttonWidth = 274;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private boolean mobileAuthed;
	private boolean emailAuthed;

	public PasswordChangeView(Context context) {
		super(context);
		this.context = context;
		
		mobileAuthed = false;
		emailAuthed = false;
		
		setTitleBar(true, createIcon(BaseMethod.getDrawable("change_code_tittle"), 157, 27), true);
		// buildForm runs in the constructor, so the form exists before any server call.
		buildForm();
		
		Animation inAnimation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, inAnimation, null);
	}
	
	@Override
	public void goBack() {
		super.goBack();
		
		// Unregisters every receiver held in receivers after the base class handles going back.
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
		// Left padding of (pageWidth - scaled 274) / 2 centers a column one button wide.
		scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(buttonWidth))/2, 0, 0, 0);
	}

	private void buildForm() {
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(BaseMethod.initLinearLayoutParams(-1, -1, 0,0,0,0));
		
		centerContent();
		
		BaseMethod.initAccountField(accountField, buttonWidth, container);
		
		//舊密碼
		oldPasswordInput = new EditText(context);
		oldPasswordInput.setSingleLine();
		oldPasswordInput.setHint("請輸入原登入密碼");
		oldPasswordInput.setHintTextColor(Color.WHITE);
		BaseMethod.inputField(BaseMethod.getDrawable("change_code_1"), buttonWidth, oldPasswordInput, true, container, 195);
		
		//新密碼
		newPasswordInput = new EditText(context);
		newPasswordInput.setSingleLine();
		newPasswordInput.setHint("請輸入6-20個英文或數字字元");
		newPasswordInput.setHintTextColor(Color.WHITE);
		BaseMethod.inputField(BaseMethod.getDrawable("change_code_2"), buttonWidth, newPasswordInput, true, container, 210);
		
		//確認密碼
		confirmPasswordInput = new EditText(context);
		confirmPasswordInput.setSingleLine();
		confirmPasswordInput.setHint("請再輸入上面新密碼一次");
		confirmPasswordInput.setHintTextColor(Color.WHITE);
		BaseMethod.inputField(BaseMethod.getDrawable("change_code_3"), buttonWidth, confirmPasswordInput, true, container, 180);
		
		int background = BaseMethod.getDrawable("change_btn");
		OnClickListener submitListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				submitPasswordChange();
			}
		};
		
		BaseMethod.initButton(background, buttonWidth, submitListener, container);
		
		scrollView.addView(container); //container is added to scroll
	}
	
	private void submitPasswordChange(){
		// Checks run in order: first any empty field, then new and confirm differing. Each failure
		// shows its own alert and sends nothing; for example, new "abc123" with confirm "abc124"
		// fails the second check. Only these two rules are checked locally, and anything else is
		// left to the server reply.
		if(oldPasswordInput.getText() == null || oldPasswordInput.getText().length() <= 0
				|| newPasswordInput.getText() == null || newPasswordInput.getText().length() <= 0
				|| confirmPasswordInput.getText() == null || confirmPasswordInput.getText().length() <= 0){
			BaseMethod.newAlertDialog("錯誤", "請輸入原始密碼，新密碼及確認新密碼");
			return;
		}else if(newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString()) == false){
			BaseMethod.newAlertDialog("錯誤", "新密碼及確認新密碼不符，請重新輸入");
			return;
		}
		// The active check comes after validation, so input alerts still appear while a request is
		// pending, but no second request is sent.
		if(active){
			return;
		}
		active = true;
		BaseMethod.showProgressDialog("資料處理中");
		ProvisionApi.changePassword(Session.getUserId(), oldPasswordInput.getText().toString(),
				newPasswordInput.getText().toString(), new ApiCallBack(){
			@Override
			public void run(){
				// The progress dialog is hidden before parsing, so whichever alert follows is not
				// covered.
				BaseMethod.hideProgressDialog();
				String info = getInfo().get("info");
				try {
					JSONObject obj = new JSONObject(info);
					String status = obj.optString("status");
					
					// Only status "0" counts as success; any other value shows the reply's message
					// field.
					if(status != null && status.equals("0")){
						// The builder uses BaseMethod.getContext(), while the system UI visibility
						// below is copied from this view's own context.
						AlertDialog dialog = new AlertDialog.Builder(BaseMethod.getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setMessage("已完成密碼變更")
							.setPositiveButton("確定", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//登出
									GameProxy.logout();
								}
							})
							.create();
						// The window is kept unfocusable while it is shown and copies the
						// activity's system UI visibility, so immersive mode is not dropped. The
						// flag is then cleared so the button can take input. context must be an
						// Activity for this cast.
						dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
						dialog.show();
						dialog.getWindow().getDecorView().setSystemUiVisibility(((Activity) PasswordChangeView.this.context).getWindow().getDecorView().getSystemUiVisibility());
						dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					}else{
						BaseMethod.newAlertDialog("錯誤", obj.optString("message"));
					}
					
				}catch(JSONException ex){
					ex.printStackTrace();
					BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
				}
				// Reached after success, server error and parse failure alike, so the form can be
				// submitted again; on success, the logout dialog is still open.
				active = false;
			}
		});
	}
}
