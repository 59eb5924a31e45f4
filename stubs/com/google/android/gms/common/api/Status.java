// Stand-in for Play services (com.google.android.gms.common.api): the outcome of a call.
package com.google.android.gms.common.api;

public class Status {
	private final boolean success;
	private final String message;

	public Status(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public Status getStatus() {
		return this;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getStatusMessage() {
		return message;
	}
}
