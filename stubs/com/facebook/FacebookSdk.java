// Stand-in for the Facebook SDK (a sign-in service): keeps the context that the other stand-ins
// read the signed-in account from.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	static Context context;

	public static void sdkInitialize(Context applicationContext) {
		context = applicationContext;
	}

	/** The signed-in account, as the Graph "me" object, set in preferences "FacebookStandIn" under "account"; null when none is set. */
	public static String getAccount() {
		return context.getSharedPreferences("FacebookStandIn", 0).getString("account", null);
	}
}
