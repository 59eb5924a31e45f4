// Stand-in for the Play services wearable API (com.google.android.gms.wearable): one in-process
// link between the phone and the watch side of this app.
package com.google.android.gms.wearable;

public class Wearable {
	public static final Object API = new Object();
	public static final MessageApi MessageApi = new MessageApi();
	public static final NodeApi NodeApi = new NodeApi();
}
