// Stand-in for Play services (com.google.android.gms.common): why a connection failed.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	public int getErrorCode() {
		return SUCCESS;
	}
}
