// Stand-in for the Play services wearable API: a message that arrived over the link.
package com.google.android.gms.wearable;

public class MessageEvent {
	private final String path;

	MessageEvent(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
