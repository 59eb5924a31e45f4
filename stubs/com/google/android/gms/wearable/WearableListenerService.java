// Stand-in for the Play services wearable API: a service that, while it lives, receives the
// messages sent to the phone side of the in-process link.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		MessageApi.services.add(this);
	}

	@Override
	public void onDestroy() {
		MessageApi.services.remove(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}
}
