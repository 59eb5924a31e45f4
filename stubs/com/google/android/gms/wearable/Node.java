// Stand-in for the Play services wearable API: one side of the in-process link.
package com.google.android.gms.wearable;

public class Node {
	private final String id;

	Node(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
