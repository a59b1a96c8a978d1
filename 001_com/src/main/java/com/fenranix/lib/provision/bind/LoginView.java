/*
 * Builds an account login page on top of PageView, with account and password fields,
 * remember-password and auto-login tick boxes, and a login button, and fills them from what
 * DbHelper stored at the last login. A button click checks that both fields have text, shows a
 * progress dialog, hides the keyboard and calls submitLogin, which asks for READ_PHONE_STATE if
 * needed and otherwise calls ProvisionApi.loginAccount. Results come back as notifications to
 * receivers made by BaseMethod.listenNotification in the constructor. On success the result
 * receiver starts the Session, saves the flags and credentials and fires afterLoginAccount. The
 * inherited active flag blocks a second submit until one of these result paths clears it.
 */
package com.fenranix.lib.provision.bind;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 帳號登入畫面
 */
public class LoginView extends PageView{
	/**
	 * Mirrored by rememberTick, whose image is set to tick_in or tick_box whenever this value
	 * changes.
	 */
	private boolean rememberPassword;
	private boolean autoLogin;
	private LinearLayout rootLayout;
	private EditText accountInput;
	private EditText passwordInput;
	private ImageView rememberTick;
	private ImageView autoLoginTick;
	/**
	 * Unscaled width of the form; every use passes it through BaseMethod.getScaleSize first.
	 */
	private int contentWidth = 274;
	private Context context;
	
	/**
	 * Receivers that goBack unregisters; the constructor adds the login-result receiver here.
	 */
	private List<BroadcastReceiver> loginReceivers = new ArrayList<BroadcastReceiver>();

	/**
	 * These two are kept in fields, not in loginReceivers, and are removed in onDetachedFromWindow
	 * instead of goBack.
	 */
	BroadcastReceiver permissionReceiver;
	BroadcastReceiver rejectReceiver;
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the permission and reject listeners once the view leaves the window, so a later
		// notification no longer reaches this page.
		BaseMethod.removeReceiver(permissionReceiver);
		BaseMethod.removeReceiver(rejectReceiver);
	}
	
	public LoginView(Context context) {
		super(context);
		
		// Runs once the phone-state permission is reported granted. It reads the field text at
		// that moment, not at the moment of the click, then makes the same loginAccount call that
		// submitLogin makes when permission is already held.
		permissionReceiver = BaseMethod.listenNotification(ProvisionApi.loginAccountPermission, new ApiCallBack() {
			@Override
			public void run() {
				BaseMethod.hideProgressDialog();
				ProvisionApi.loginAccount(accountInput.getText().toString(), passwordInput.getText().toString());
			}
		});
		
		rejectReceiver = BaseMethod.listenNotification(ProvisionApi.loginAccountReject, new ApiCallBack() {
			@Override
			public void run() {
				// Clears the submit guard so the user can press login again after refusing the
				// permission.
				active = false;
				BaseMethod.hideProgressDialog();
				BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");
			}
		});
		
		this.context = context;

		// BaseMethod.getDrawable turns a drawable name into a resource id; the title icon is shown
		// at 164 by 27 units.
		int icon = BaseMethod.getDrawable("icanmember_login_title");
		// createIcon是在PageView裡面的
		setTitleBar(true, createIcon(icon, 164, 27), true);
		// 創造登入表格
		buildLoginForm();
		// 將導入動畫貼到畫面上
		BaseMethod.applyAnimation(this, AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right")), null);
		
		// 取出上次登入的account
		String account = DbHelper.getInstance(context).getAccountName();
		// A null account means nothing is stored yet, so the field stays empty.
		if(account!=null){
			accountInput.setText(account);
		}
		// 取出上次登入的password
		String password = DbHelper.getInstance(context).getAccountPassword();
		// When remember-password was off at the last successful login, the stored password is an
		// empty string, so this field starts empty.
		passwordInput.setText(password);
		
		// 顯示是否要記住密碼
		// 默認為要記住密碼
		rememberPassword = true;
		// Null means the flag was never saved; the default of true set just above then stands.
		Boolean savePassword = DbHelper.getInstance(context).getSavePassword();
		if(savePassword!=null) rememberPassword = savePassword;
		if(rememberPassword){
			// 打勾的圖片
			rememberTick.setImageResource(BaseMethod.getDrawable("tick_in"));
		}else{
			// 空的格子
			rememberTick.setImageResource(BaseMethod.getDrawable("tick_box"));
		}
		
		// 顯示是否要自動登入
		// 默認為要自動登入
		autoLogin = true;
		// Same rule as savePassword: a stored null leaves auto-login at its default of true.
		Boolean autoLog = DbHelper.getInstance(context).isAutoLogin();
		if(autoLog!=null) autoLogin = autoLog;
		if(autoLogin){
			// 打勾的圖片
			autoLoginTick.setImageResource(BaseMethod.getDrawable("tick_in"));
		}else{
			// 空的格子
			autoLoginTick.setImageResource(BaseMethod.getDrawable("tick_box"));
		}
		
		// 登入結果
		BroadcastReceiver receiver = BaseMethod.listenNotification("api_sdkuser_login_account", new ApiCallBack() {
			// Handles the reply to loginAccount, whichever path made the call. Every outcome below
			// first clears active and hides the progress dialog.
			@Override
			public void run() {
				// 把password字串取出來
				String password = passwordInput.getText().toString();
				// 如果不要記住密碼
				if(!rememberPassword){password = "";}
				
				
				active = false;
				BaseMethod.hideProgressDialog();
				Log.w("provision", "after api");
				
				// 解析回應
				JSONObject jsonObject = ProvisionApi.parseResponse(getInfo());
				// 登入失敗
				if(jsonObject==null){
					BaseMethod.newAlertDialog("錯誤", "無法登入，請稍後再試");
					return;
				}
				
				// optString gives an empty string for a missing key, so this branch is taken only
				// when error holds exactly the text true.
				if(jsonObject.optString("error")!=null && jsonObject.optString("error").length()>0 && jsonObject.optString("error").equals("true")){
					BaseMethod.newAlertDialog("錯誤", "登入發生異常，請稍後再試");
					return;
				}
				
				// status不是0時顯示錯誤訊息
				if(jsonObject.optString("status")!=null && !jsonObject.optString("status").equals("0")){
					Log.e("provision", "guest status:"+jsonObject.optString("status"));
					BaseMethod.newAlertDialog("錯誤", jsonObject.optString("message"));
					return;
				}
				// 登入成功;
				
				// 取得帳號
				String account = jsonObject.optJSONObject("info").optString("account");
				Session.login(account, Session.UserType.ICAN_USER, getInfo().get("info"));
				
				// 將是否要記住密碼
				// 以及是否要自動登入
				DbHelper.getInstance(context).setSavePassword(rememberPassword);
				DbHelper.getInstance(context).setAutoLogin(autoLogin);
				
				// 將帳號及密碼存進去
				// 不要記住密碼時密碼存的是空字串
				DbHelper.getInstance(context).saveAccount(account, password);
				
				BaseMethod.showLoginMessage();
				
				// Any exception from billing setup is caught and dropped, so afterLoginAccount
				// below is still fired.
				try {
					// 登入成功就setupService
					BaseMethod.getInAppBilling().getBillingClient().setupService(BaseMethod.getInAppBilling().setupListener);
				} catch (Exception e) {}
				
				// The same info object given to Session.login is sent with the notification.
				BaseMethod.fireNotification("afterLoginAccount", getInfo().get("info"));
			}
		});

		// 將登入結果的receiver也丟進去
		loginReceivers.add(receiver);
	}
	
	// 返回時解除註冊loginReceivers
	@Override
	public void goBack() {
		super.goBack();
		// Only the receivers in loginReceivers are unregistered here; the permission and reject
		// receivers wait for detach.
		for(int i=0;i<loginReceivers.size();i++){
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(loginReceivers.get(i));
		}
	}
	
	@Override
	protected void applyLayoutParams() {
		super.applyLayoutParams();
		// Reapplies the left padding each time the layout params are refreshed, so it follows the
		// current pageWidth.
		centerContent();
	}
	
	// 設定左側留白讓內容置中
	private void centerContent() {
		// Left padding is half the spare width. For example, a pageWidth of 400 with a scale of 1
		// gives (400-274)/2 = 63.
		scrollView.setPadding((pageWidth-BaseMethod.getScaleSize(contentWidth))/2, 0, 0, 0);
	}

	/**
	 * Builds four stacked rows inside rootLayout: account, password, the two tick boxes, and the
	 * login button. It assigns the input and tick fields that the constructor reads right after
	 * this call.
	 */
	private void buildLoginForm() {
		rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(contentWidth), LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
		
		// 設定左側留白
		centerContent();
		
		// 帳號框
		{
			LinearLayout layout = new LinearLayout(context);
			layout.setLayoutParams(BaseMethod.initLinearLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
			layout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
			// 創造基本物件
			RelativeLayout container = new RelativeLayout(context);
			container.setLayoutParams(BaseMethod.initLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
			// 創造輸入表格
			ImageView imageBg = new ImageView(context);
			imageBg.setImageResource(BaseMethod.getDrawable("id_textin"));
			// The background image is the full form width and 35 units high; the EditText sits on
			// top of it in the same RelativeLayout.
			imageBg.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(contentWidth), BaseMethod.getScaleSize(35)));
			container.addView(imageBg);
			layout.addView(container);
			
			
			// 輸入表格
			{
				RelativeLayout textInput = new RelativeLayout(context);
				RelativeLayout.LayoutParams textInputParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220), RelativeLayout.LayoutParams.WRAP_CONTENT);
				textInput.setLayoutParams(textInputParams);
				// Both halves compare a 220-unit box with the full form width. At a scale of 1
				// each half is (274-220)/2 = 27, so the margin is 54.
				textInputParams.leftMargin = (BaseMethod.getScaleSize(contentWidth)-textInput.getLayoutParams().width)/2+(imageBg.getLayoutParams().width-textInput.getLayoutParams().width)/2;
				
				accountInput = new EditText(context);
				accountInput.setSingleLine();
				// A transparent background lets the id_textin image show through as the field's
				// frame.
				accountInput.setBackgroundColor(Color.TRANSPARENT);
				accountInput.setTextSize(14);
				accountInput.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
				accountInput.setTextColor(Color.WHITE);
				accountInput.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				textInput.addView(accountInput);
				
				container.addView(textInput);
			}
			
			rootLayout.addView(layout);
		}
		
		
		// 密碼框
		{
			LinearLayout layout = new LinearLayout(context);
			layout.setLayoutParams(BaseMethod.initLinearLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
			layout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
			RelativeLayout container = new RelativeLayout(context);
			container.setLayoutParams(BaseMethod.initLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
			
			ImageView imageBg = new ImageView(context);
			imageBg.setImageResource(BaseMethod.getDrawable("pass_textin"));
			imageBg.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(contentWidth), BaseMethod.getScaleSize(35)));
			container.addView(imageBg);
			layout.addView(container);
			
			
			// 輸入表格
			{
				RelativeLayout textInput = new RelativeLayout(context);
				RelativeLayout.LayoutParams textInputParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220), RelativeLayout.LayoutParams.WRAP_CONTENT);
				textInput.setLayoutParams(textInputParams);
				// Same offset as the account field, so both inputs line up over their background
				// images.
				textInputParams.leftMargin = (BaseMethod.getScaleSize(contentWidth)-textInput.getLayoutParams().width)/2+(imageBg.getLayoutParams().width-textInput.getLayoutParams().width)/2;

				passwordInput = new EditText(context);
				passwordInput.setSingleLine();
				passwordInput.setBackgroundColor(Color.TRANSPARENT);
				// Masks the typed characters; the text read back through getText is still the
				// plain password.
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordInput.setTextSize(14);
				passwordInput.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
				passwordInput.setTextColor(Color.WHITE);
				passwordInput.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				textInput.addView(passwordInput);
				
				container.addView(textInput);
			}
			
			rootLayout.addView(layout);
		}
		
		
		// 記住密碼及自動登入
		{
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			// Fixed at the form width and 40 units high. The two tick-and-label pairs are centred
			// inside it by CENTER_HORIZONTAL.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(BaseMethod.getScaleSize(contentWidth), BaseMethod.getScaleSize(40));
			layout.setLayoutParams(layoutParams);
			layout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			
			
			{
				LinearLayout boxRemember = new LinearLayout(context);
				boxRemember.setOrientation(LinearLayout.HORIZONTAL);
				boxRemember.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				// 創造image背景layout
				RelativeLayout tickContainer = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
				
				rememberTick = new ImageView(context);
				rememberTick.setImageResource(BaseMethod.getDrawable("tick_box"));
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16), BaseMethod.getScaleSize(16));
				rememberTick.setLayoutParams(imageParams);
				// The 10-unit top and left margins place the 16-unit tick near the middle of its
				// 36-unit container.
				imageParams.topMargin = BaseMethod.getScaleSize(10);
				imageParams.leftMargin = BaseMethod.getScaleSize(10);
				tickContainer.addView(rememberTick);
				
				layout.addView(tickContainer);
				
				// 點壓tickContainer
				layout.setClickable(true);
				// Only the tick container toggles the flag; the label beside it has no listener.
				tickContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// While auto-login is on, remember-password cannot be switched, so a click
						// here does nothing.
						if(autoLogin) return;
						if(rememberPassword){
							rememberPassword = false;
						}else{
							rememberPassword = true;
						}
						if(rememberPassword){
							rememberTick.setImageResource(BaseMethod.getDrawable("tick_in"));
						}else{
							rememberTick.setImageResource(BaseMethod.getDrawable("tick_box"));
						}
					}
				});
				
				// 創造text背景layout
				RelativeLayout textContainer = BaseMethod.createContainer(87, 36, 0, 0, 0, 0);
				
				TextView textRemember = new TextView(context);
				textRemember.setText("記住密碼");
				textRemember.setTextColor(Color.DKGRAY);
				textRemember.setTextSize(13);
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(87), BaseMethod.getScaleSize(16));
				textRemember.setLayoutParams(textParams);
				textParams.topMargin = BaseMethod.getScaleSize(10);
				
				textContainer.addView(textRemember);
				textContainer.setClickable(true);
				
				// The row's width is set to contentWidth just above, so this works out to
				// (274-274)/2 = 0 at any scale.
				layoutParams.leftMargin = (BaseMethod.getScaleSize(contentWidth)-layout.getLayoutParams().width)/2;
				boxRemember.addView(textContainer);
				layout.addView(boxRemember);
			}
			
			{
				LinearLayout boxAutoLogin = new LinearLayout(context);
				boxAutoLogin.setOrientation(LinearLayout.HORIZONTAL);
				boxAutoLogin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				// 創造image背景layout
				RelativeLayout tickContainer = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
				
				autoLoginTick = new ImageView(context);
				autoLoginTick.setImageResource(BaseMethod.getDrawable("tick_box"));
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16), BaseMethod.getScaleSize(16));
				autoLoginTick.setLayoutParams(imageParams);
				imageParams.topMargin = BaseMethod.getScaleSize(10);
				imageParams.leftMargin = BaseMethod.getScaleSize(10);
				tickContainer.addView(autoLoginTick);
				
				layout.addView(tickContainer);
				
				// 點壓tickContainer
				layout.setClickable(true);
				// Flips auto-login and its tick. Turning it on also forces remember-password on,
				// so after any click auto-login on implies remember on. Turning it off leaves
				// remember as it was.
				tickContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(autoLogin){
							autoLogin = false;
						}else{
							autoLogin = true;
						}					
						if(autoLogin){
							autoLoginTick.setImageResource(BaseMethod.getDrawable("tick_in"));
						}else{
							autoLoginTick.setImageResource(BaseMethod.getDrawable("tick_box"));
						}
						if(autoLogin){
							rememberPassword = true;
							rememberTick.setImageResource(BaseMethod.getDrawable("tick_in"));
						}
					}
				});
				
				// 創造text背景layout
				RelativeLayout textContainer = BaseMethod.createContainer(87, 36, 0, 0, 0, 0);
				
				TextView textAutoLogin = new TextView(context);
				textAutoLogin.setText("自動登入");
				textAutoLogin.setTextColor(Color.DKGRAY);
				textAutoLogin.setTextSize(13);
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(87), BaseMethod.getScaleSize(16));
				textAutoLogin.setLayoutParams(textParams);
				textParams.topMargin = BaseMethod.getScaleSize(10);
				
				textContainer.addView(textAutoLogin);
				textContainer.setClickable(true);
				
				// Recomputes the same zero margin as the remember block, since the row width has
				// not changed.
				layoutParams.leftMargin = (BaseMethod.getScaleSize(contentWidth)-layout.getLayoutParams().width)/2;
				boxAutoLogin.addView(textContainer);
				layout.addView(boxAutoLogin);
			}
			
			rootLayout.addView(layout);
		}
		// 登入按鈕
		{
			LinearLayout layout = new LinearLayout(context);
			layout.setLayoutParams(BaseMethod.initLinearLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
			layout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
			RelativeLayout container = new RelativeLayout(context);
			container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
			// 登入按鈕
			ImageView loginBtn = new ImageView(context);
			loginBtn.setImageResource(BaseMethod.getDrawable("login_btn"));
			// The button image spans the form width and is 40 units high, like the tick row.
			loginBtn.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(contentWidth), BaseMethod.getScaleSize(40)));
			loginBtn.setClickable(true);
			// 登入按鈕的onClick壓事件
			loginBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// active is shared with the result and reject receivers. Only they, or the
					// empty-input branch below, set it back to false, so repeated taps during a
					// request are ignored.
					if(active) return;
					active = true;

					// Both fields must have at least one character. Whitespace-only input passes
					// this check.
					if(accountInput.getText()==null || accountInput.getText().length()<=0 || passwordInput.getText()==null || passwordInput.getText().length()<=0){
						active = false;
						BaseMethod.newAlertDialog("訊息", "請輸入帳號及密碼");
						return;
					}

					// 秀出Loading
					BaseMethod.showProgressDialog("請稍候");

					// 關閉鍵盤
					hideKeyboard();

					// 檢查權限後登入
					submitLogin();
				}
			});
			
			container.addView(loginBtn);
			layout.addView(container);
			
			
			rootLayout.addView(layout);
		}
		
		// 將登入表格放上版面
		scrollView.addView(rootLayout);
	}

	/**
	 * The context must be an Activity, because of the cast used for the permission request. If the
	 * permission is missing, this only asks for it. The loginAccountPermission and
	 * loginAccountReject receivers are what continue or end the attempt, and the progress dialog
	 * stays up until one of them hides it.
	 */
	void submitLogin() {

		// READ_PHONE_STATE is checked on every submit, so a grant made earlier sends the request
		// straight to loginAccount.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// 未授權
			ActivityCompat.requestPermissions((Activity) getContext(), new String[] {Manifest.permission.READ_PHONE_STATE}, ProvisionApi.codeLoginAccount);
		} else {
			// 已授權，登入帳號
			ProvisionApi.loginAccount(accountInput.getText().toString(), passwordInput.getText().toString());
		}
	}

	/**
	 * Calls hide once with each field's window token, so the keyboard closes whichever field has
	 * focus.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
	}
}
