// Stand-in for the Play services wearable API: a message that arrived over the link.
package com.google.android.gms.wearable;

public class MessageEvent {
	private final String sourceNodeId, path;

	MessageEvent(String sourceNodeId, String path) {
		this.sourceNodeId = sourceNodeId;
		this.path = path;
	}

	public String getSourceNodeId() {
		return sourceNodeId;
	}

	public String getPath() {
		return path;
	}
}
