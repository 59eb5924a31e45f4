// Stand-in for the Play services wearable API: the in-process link. The watch side is every client
// that has added a MessageListener; every other client speaks for the phone. A message sent to the
// watch reaches the listeners, one sent to the phone reaches the live WearableListenerService
// instances, each on the main thread.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {
	static final String PHONE = "phone", WATCH = "watch";
	static final List<WearableListenerService> services = new CopyOnWriteArrayList<WearableListenerService>();
	private static final Map<MessageListener, GoogleApiClient> listeners = new ConcurrentHashMap<MessageListener, GoogleApiClient>();

	public interface MessageListener {
		void onMessageReceived(MessageEvent messageEvent);
	}

	public interface SendMessageResult {
		Status getStatus();
	}

	static String otherSide(GoogleApiClient client) {
		return listeners.containsValue(client) ? PHONE : WATCH;
	}

	public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
		listeners.put(listener, client);
		return new PendingResult<Status>(new Status(true, "listener added"));
	}

	public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
		listeners.remove(listener);
		return new PendingResult<Status>(new Status(true, "listener removed"));
	}

	public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
		final MessageEvent event = new MessageEvent(path);
		Handler main = new Handler(Looper.getMainLooper());
		boolean known = nodeId.equals(WATCH) || nodeId.equals(PHONE);
		if (nodeId.equals(WATCH)) {
			for (final MessageListener listener : listeners.keySet()) {
				main.post(new Runnable() {
					public void run() {
						listener.onMessageReceived(event);
					}
				});
			}
		} else if (nodeId.equals(PHONE)) {
			for (final WearableListenerService service : services) {
				main.post(new Runnable() {
					public void run() {
						service.onMessageReceived(event);
					}
				});
			}
		}
		final Status status = new Status(known, known ? "sent " + path : "unknown node " + nodeId);
		return new PendingResult<SendMessageResult>(new SendMessageResult() {
			public Status getStatus() {
				return status;
			}
		});
	}
}
