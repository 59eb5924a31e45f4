/*
 * Becomes a foreground service in onCreate, with an ongoing notification whose tap opens
 * MenuTrainingFree. onBind returns null, so the service cannot be bound.
 */
package com.velravia.RunTrainer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RunService extends Service {
	
	@Override
	public void onCreate(){
		super.onCreate();
        
	    Intent i = new Intent(this, MenuTrainingFree.class);
	    // Request code 1 with no flags identifies this PendingIntent to the system.
	    PendingIntent pendIntent = PendingIntent.getActivity(this, 1, i, 0);
	    
	    // 1234 is the notification id the foreground notification is posted under.
	    startForeground(1234,
	    	        new Notification.Builder(this)
	    	        .setSmallIcon(R.drawable.icon)
	    	        .setContentTitle("Run Trainer")
	    	        .setContentText(getString(R.string.BACKGROUND_NOTIFICATION))
	    	        .setContentIntent(pendIntent)
	    	        .setOngoing(true)
	    	        .build());
	}
	@Override
	public void onDestroy(){
	}
	@Override
	public IBinder onBind(Intent intent) {
	  return null;
	}
	@Override 
	public void onStart(Intent intent, int startid) { 
		super.onStart(intent, startid);
	}
}
