// Stand-in for the Facebook SDK (a sign-in service): logs in the account set for the stand-in
// (FacebookSdk.getAccount); with none set, the login is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				String account = FacebookSdk.getAccount();
				if (account == null) {
					callback.onCancel();
					return;
				}
				AccessToken.setCurrentAccessToken(new AccessToken(account, new HashSet<String>(permissions)));
				callback.onSuccess(new LoginResult());
			}
		});
	}
}
