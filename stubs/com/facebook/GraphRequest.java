// Stand-in for the Facebook SDK (a sign-in service): answers the "me" request from the signed-in
// account, with the fields that were asked for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		// Unlike the SDK, which sends the request to Facebook's servers, this stub answers on the
		// main looper from the token's stored account JSON.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JSONObject me = new JSONObject();
				try {
					JSONObject account = new JSONObject(token.account);
					for (String field : parameters.getString("fields", "id,name").split(",")) {
						if (account.has(field)) me.put(field, account.get(field));
					}
				} catch (JSONException e) {
					throw new FacebookException(e.getMessage());
				}
				callback.onCompleted(me, new GraphResponse());
			}
		});
	}
}
