// Stand-in for the Facebook SDK (a sign-in service): the token of the account that logged in.
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public class AccessToken {
	private static AccessToken current;
	private final Set<String> permissions;
	final String account;

	public AccessToken(String account, Set<String> permissions) {
		this.account = account;
		this.permissions = permissions;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public Set<String> getDeclinedPermissions() {
		return new HashSet<String>();
	}
}
