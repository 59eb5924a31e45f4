// Stand-in for the Play services wearable API: the node on the other side of the link is always
// connected.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {
	public interface GetConnectedNodesResult {
		List<Node> getNodes();
	}

	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		final List<Node> nodes = Collections.singletonList(new Node(MessageApi.otherSide(client)));
		return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
			public List<Node> getNodes() {
				return nodes;
			}
		});
	}
}
