// Stand-in for the Facebook SDK (sign-in service): a login answers the registered callback at once, with the
// current access token if a test's own call set one, else as cancelled.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (callback == null) return;
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (!FacebookSdk.isInitialized()) callback.onError(new FacebookException("The SDK has not been initialized"));
		else if (token == null) callback.onCancel();
		else callback.onSuccess(new LoginResult(token));
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
