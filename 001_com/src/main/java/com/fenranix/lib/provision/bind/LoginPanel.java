/*
 * Runs the login landing page: the constructor registers notification receivers, a Facebook
 * callback and the buttons, then tries the saved-account auto-login. A route that needs
 * READ_PHONE_STATE goes on at once when the permission is held; otherwise the grant notification
 * for its request code resumes it, and the reject notification alerts instead. Guest, Facebook and
 * saved-account answers all end in login, which sets the Session and fires the game's
 * notification. The inherited active flag locks the buttons while a route runs.
 */
package com.fenranix.lib.provision.bind;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Login landing page: account login, register, guest and Facebook buttons, and an auto-login with
 * the saved account when auto-login was ticked. Each login route first holds READ_PHONE_STATE.
 */
public class LoginPanel extends PageView {

	/**
	 * Unscaled column width; the column and its centring padding both scale it with
	 * BaseMethod.getScaleSize, so they stay in step.
	 */
	private int fieldWidth = 274;
	/**
	 * Kept from onSuccess so the loginFacebookPermission receiver can still send the login after a
	 * permission request interrupts it.
	 */
	private AccessToken facebookToken;
	/**
	 * Removed on detach so a closed panel stops reacting to grants, rejects and login answers.
	 */
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for (BroadcastReceiver receiver : receivers) {
			BaseMethod.removeReceiver(receiver);
		}
	}

	public LoginPanel(Context context) {
		super(context);

		// Shared by all four reject notifications: it unlocks the buttons, hides progress and
		// shows the refusal alert.
		ApiCallBack refused = new ApiCallBack() {
			@Override
			public void run() {
				active = false;
				BaseMethod.hideProgressDialog();
				BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");
			}
		};
		receivers.add(BaseMethod.listenNotification(ProvisionApi.landingReject, refused));
		receivers.add(BaseMethod.listenNotification(ProvisionApi.loginGuestReject, refused));
		receivers.add(BaseMethod.listenNotification(ProvisionApi.loginFacebookReject, refused));
		receivers.add(BaseMethod.listenNotification(ProvisionApi.loginAccountCallbackReject, refused));
		// Grant receivers resume the route that asked under that code: the landing code reruns
		// autoLogin, and the callback code logs in the saved account.
		receivers.add(BaseMethod.listenNotification(ProvisionApi.landingPermission, new ApiCallBack() {
			@Override
			public void run() {
				autoLogin();
			}
		}));
		receivers.add(BaseMethod.listenNotification(ProvisionApi.loginGuestPermission, new ApiCallBack() {
			@Override
			public void run() {
				ProvisionApi.loginGuest(BaseMethod.getUdid());
			}
		}));
		receivers.add(BaseMethod.listenNotification(ProvisionApi.loginFacebookPermission, new ApiCallBack() {
			@Override
			public void run() {
				ProvisionApi.loginFacebook(facebookToken.getToken(), facebookToken.getUserId());
			}
		}));
		receivers.add(BaseMethod.listenNotification(ProvisionApi.loginAccountCallbackPermission, new ApiCallBack() {
			@Override
			public void run() {
				loginSavedAccount();
			}
		}));
		// Guest and Facebook answers arrive as notifications and alert on failure; the
		// saved-account login uses a callback and stays silent.
		receivers.add(BaseMethod.listenNotification("api_sdkuser_login_guest", new ApiCallBack() {
			@Override
			public void run() {
				login(this, Session.UserType.GUEST, "afterLoginGuest", true);
			}
		}));
		receivers.add(BaseMethod.listenNotification("api_sdkuser_login_facebook", new ApiCallBack() {
			@Override
			public void run() {
				login(this, Session.UserType.FACEBOOK_USER, "afterLoginFacebook", true);
			}
		}));

		LoginManager.getInstance().registerCallback(GameProxy.callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				facebookToken = result.getAccessToken();
				if (hasPermission(ProvisionApi.codeLoginFacebook)) {
					ProvisionApi.loginFacebook(facebookToken.getToken(), facebookToken.getUserId());
				}
			}

			@Override
			public void onCancel() {
				active = false;
				BaseMethod.hideProgressDialog();
			}

			@Override
			public void onError(FacebookException error) {
				// An error unlocks the page just as a cancel does, with no alert.
				onCancel();
			}
		});

		setTitleBar(false, createIcon(BaseMethod.getDrawable("landing_title"), 164, 27), true);
		buildButtons();

		// All receivers exist by now, so a grant for the landing request finds one; without the
		// permission, auto-login waits for that grant.
		if (hasPermission(ProvisionApi.codeLanding)) {
			autoLogin();
		}
	}

	@Override
	protected void applyLayoutParams() {
		super.applyLayoutParams();
		centerButtons();
	}

	private void centerButtons() {
		// If getScaleSize(274) gave 548 and pageWidth were 720, the left padding would be (720 -
		// 548) / 2 = 86.
		scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(fieldWidth)) / 2, 0, 0, 0);
	}

	private void buildButtons() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(fieldWidth), LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
		centerButtons();

		// Buttons are added top to bottom as account login, register, guest and Facebook; a click
		// while active is set does nothing, so a double tap starts only one route.
		BaseMethod.initButton(BaseMethod.getDrawable("account_login_btn"), fieldWidth, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (active) return;
				active = true;
				BaseMethod.openView(LoginPanel.this, new LoginView(getContext()));
			}
		}, layout);

		BaseMethod.initButton(BaseMethod.getDrawable("register_btn"), fieldWidth, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (active) return;
				active = true;
				BaseMethod.openView(LoginPanel.this, new RegisterView(getContext()));
			}
		}, layout);

		BaseMethod.initButton(BaseMethod.getDrawable("guest_login_btn"), fieldWidth, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (active) return;
				active = true;
				BaseMethod.showProgressDialog("請稍候");
				// Without the permission the progress dialog stays up; the grant receiver then
				// logs in, or the reject receiver hides it.
				if (hasPermission(ProvisionApi.codeLoginGuest)) {
					ProvisionApi.loginGuest(BaseMethod.getUdid());
				}
			}
		}, layout);

		BaseMethod.initButton(BaseMethod.getDrawable("facebook_login_btn"), fieldWidth, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (active) return;
				active = true;
				BaseMethod.showProgressDialog("請稍候");
				// There is no permission check here; onSuccess makes it once a token arrives. The
				// cast needs the panel to be built on an Activity context.
				LoginManager.getInstance().logInWithReadPermissions((Activity) getContext(), Arrays.asList("public_profile"));
			}
		}, layout);

		scrollView.addView(layout);
	}

	/**
	 * True when READ_PHONE_STATE is held; otherwise it is requested under requestCode, and
	 * GameProxy.onRequestPermissionsResult fires that code's grant or reject notification.
	 */
	private boolean hasPermission(int requestCode) {
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// The answer comes later, so false tells the caller to stop and leave the rest to the
		// grant or reject notification.
		ActivityCompat.requestPermissions((Activity) getContext(), new String[] {Manifest.permission.READ_PHONE_STATE}, requestCode);
		return false;
	}

	// Only with auto-login ticked and both the account and a remembered password saved.
	private void autoLogin() {
		DbHelper db = DbHelper.getInstance(getContext());
		if (!db.isAutoLogin() || TextUtils.isEmpty(db.getAccountName()) || TextUtils.isEmpty(db.getAccountPassword())) {
			return;
		}
		// Set first so the buttons stay locked while the permission request or the login answer is
		// pending.
		active = true;
		if (hasPermission(ProvisionApi.codeLoginAccountCallback)) {
			loginSavedAccount();
		}
	}

	// A failed answer only clears active and leaves this page showing.
	private void loginSavedAccount() {
		DbHelper db = DbHelper.getInstance(getContext());
		ProvisionApi.loginAccount(db.getAccountName(), db.getAccountPassword(), new ApiCallBack() {
			@Override
			public void run() {
				login(this, Session.UserType.ICAN_USER, "afterLoginAccount", false);
			}
		});
	}

	/**
	 * Reads a login answer as LoginView does; on success the raw answer becomes the session token
	 * and is fired with the notification.
	 */
	private void login(ApiCallBack answer, Session.UserType userType, String notification, boolean showError) {
		// Done first, so every outcome leaves the page usable.
		active = false;
		BaseMethod.hideProgressDialog();
		JSONObject jsonObject = ProvisionApi.parseResponse(answer.getInfo());
		String message = null;
		// The first match gives the message: no parseable answer, then error equal to "true", then
		// any status other than "0", which shows the server's message; for example, status 2 with
		// message m shows m.
		if (jsonObject == null) {
			message = "無法登入，請稍後再試";
		} else if (jsonObject.optString("error").equals("true")) {
			message = "登入發生異常，請稍後再試";
		} else if (!jsonObject.optString("status").equals("0")) {
			message = jsonObject.optString("message");
		}
		if (message != null) {
			if (showError) BaseMethod.newAlertDialog("錯誤", message);
			return;
		}
		// Session.login records the account from the answer's info object, together with the user
		// type the caller chose.
		Session.login(jsonObject.optJSONObject("info").optString("account"), userType, answer.getInfo().get("info"));
		BaseMethod.showLoginMessage();
		BaseMethod.fireNotification(notification, answer.getInfo().get("info"));
	}
}
