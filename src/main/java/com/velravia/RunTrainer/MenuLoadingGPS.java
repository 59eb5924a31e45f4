/*
 * Keeps the user on a map screen until GPS accuracy is good enough, then lets them start a free
 * training run. onCreate builds the map and a Wearable API client. onStart attaches the shared
 * CurrentRun location overlay and starts a one-second poll on the UI thread; the first tick with
 * accuracy under 20 updates the texts, plays a sound and tells connected wearable nodes "found".
 * The start button either asks to enable GPS or starts the run and replaces this screen with
 * MenuTrainingFree. Pressing back stops polling, releases the run and sends "left".
 */
package com.velravia.RunTrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MenuLoadingGPS extends MapActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this screen
	 * is alive.
	 */
	public static MenuLoadingGPS currentInstance;
	public static boolean isFreeRun;
	private MapView mapView;
	private MapController mapController;
	/**
	 * Poll timer created in onStart, then cancelled and nulled before leaving for a run or going
	 * back.
	 */
	private Timer updateTimer;
	/**
	 * The timer fires immediately at delay 0; this flag turns that first tick into a no-op.
	 */
	private boolean initialHit;
	private static AlertDialog alert;
	/**
	 * found keeps the announcement to once per onStart. startedRun makes any tick that slips in
	 * after the start button do nothing.
	 */
	private boolean found, startedRun;

	private GoogleApiClient mGoogleApiClient;
	
	// Press back triggers cancel of runtracker
	private void pressedBack() {
		// Polling is stopped before the run is released, so no later tick works on it.
		if (updateTimer != null) {updateTimer.cancel();}
	       updateTimer = null;
		CurrentRun.releaseCurrentRun();
		sendMessage("left");
    }
	
	private void showGpsOptions()
	{
	    Intent gpsOptionsIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    startActivity(gpsOptionsIntent);
	}
	
	/**
	 * The dialog cannot be dismissed by tapping outside. Activate opens location settings and
	 * leaves this screen underneath, so onStart runs again on return and polling restarts. The
	 * negative button starts the run anyway, without GPS.
	 */
	private void createGpsDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.GPS_ALERTTEXT))
		       .setCancelable(false)
		       .setPositiveButton(this.getString(R.string.GPS_ACTIVATE), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, final int id) {
		        	showGpsOptions();
		           }
		       });
		builder.setNegativeButton(this.getString(R.string.GPS_ALERTSTART), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, final int id) {
		        	updateRan();
		        	if (updateTimer != null) {updateTimer.cancel();}
	       	       updateTimer = null;
		        	CurrentRun.startCurrentRun(MenuLoadingGPS.this);
		        	Intent i = new Intent(MenuLoadingGPS.this, MenuTrainingFree.class);
		   		    startActivity(i);
		   		    dialog.cancel();
		   		    // The dialog is cancelled and the activity finished, so back from training
		   		    // does not return here.
		   		    finish();
		           }
		       });
		alert = builder.create();
		alert.setTitle(this.getString(R.string.GPS_ALERTTITLE));
	    alert.setIcon(R.drawable.icon);
	    alert.show();
	}
	
	private void updateRan() {
	}

	// Start training button is pressed; asks to enable GPS when it is off
	public void pressedStartTraining() {
		final LocationManager manager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );
	    // Only the GPS provider counts; network location alone still triggers the dialog.
	    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	    	createGpsDisabledAlert();
	    } else {
        	updateRan();
        	// Set before the timer is cancelled so a tick already queued on the UI thread skips
        	// its work.
        	startedRun = true;
        	if (updateTimer != null) {updateTimer.cancel();}
  	       updateTimer = null;
        	CurrentRun.startCurrentRun(MenuLoadingGPS.this);
        	Intent i = new Intent(MenuLoadingGPS.this, MenuTrainingFree.class);
   		    startActivity(i);
   		    // finish() takes this screen off the back stack once training opens.
   		    finish();
   	    }
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menuloadinggps);
		
		// Get current instance
		currentInstance = this;
		
		// Initializes the map view
		mapView = (MapView) findViewById(R.id.MapView);
		mapView.setBuiltInZoomControls(false);

		// Set the initial map view and map properties
		mapController = mapView.getController();
		// Fixed street-level zoom; the built-in zoom controls are hidden just above.
		mapController.setZoom(18);
		
		// Initialize Wearable API.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                    	Log.d("DEBUG", "onConnected: " + connectionHint);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    	Log.d("DEBUG", "onConnectionSuspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                    	Log.d("DEBUG", "onConnectionFailed: " + result);
                    }
                })
                .addApi(Wearable.API)
                .build();
        // Connection is asynchronous, and messages may be sent before it completes; sendMessage
        // only logs the state.
        mGoogleApiClient.connect();
	}
	
	private void updateLogoHeader() {
		SharedPreferences pref = getSharedPreferences("RunTrainer",MODE_PRIVATE);
		ImageView logoHeader = (ImageView) findViewById(R.id.logoHeader);
		if (!pref.getBoolean("Gender", true)) {logoHeader.setImageResource(R.drawable.male_runner_logo);}
	}
	
	public void onStart(){
		super.onStart();
		
		updateLogoHeader();
		// Reset because onStart runs again after returning from location settings.
		startedRun = false;
		// Sent on every start, including returns from settings.
		sendMessage("entered");
		
		// Assign GUI elements to variables
		TextView gpsStatus = (TextView) findViewById(R.id.gpsStatusText);
		gpsStatus.setText(this.getString(R.string.GPS_LOADING));
		TextView startTraining = (TextView) findViewById(R.id.startTraining);
		startTraining.setText(this.getString(R.string.GPS_START));
		
		//Initialize continuous run and preload
		CurrentRun.getCurrentRun();
		CurrentRun.getCurrentRun();
		// The application context is used here; it is switched to the activity context just before
		// audio plays on a fix.
		CurrentRun.currentContext = getApplicationContext();
		
		// Update the map overlay
		CurrentRun.setMapOverlay(this, mapView);
		// Add map overlay
		mapView.getOverlays().add(CurrentRun.getCurrentRun().myLocationOverlay);
		// Centres the map once on the first fix, independently of the polling timer.
		CurrentRun.getCurrentRun().myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				mapController.animateTo(CurrentRun.getCurrentRun().myLocationOverlay.getMyLocation());
			}
		});
		
		// On what to do when buttons get pressed
	   	startTraining.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            pressedStartTraining();
        }});
	   	
	   	// Determine if first reading is gotten
	   	initialHit = true;
	   	found = false;
	   	// Cancelling any earlier timer keeps repeated onStart calls from stacking pollers.
	   	if (updateTimer != null) {updateTimer.cancel();}
	   	updateTimer = new Timer();
		// Delay 0 and period 1000 ms. The body is posted to the UI thread because it touches views
		// and the map.
		updateTimer.schedule(new TimerTask() { @Override public void run() { runOnUiThread(new Runnable() {
			public void run() {
				//Is this the first hit?
				if (initialHit || startedRun) {initialHit = false;} else {
					if (CurrentRun.getCurrentRun() != null) {
						// Update overlay
						if (CurrentRun.getCurrentRun().myLocationOverlay == null) {CurrentRun.setMapOverlay(MenuLoadingGPS.this, mapView);}
						// Check for found values
						if (CurrentRun.getCurrentRun().myLocationOverlay.getMyLocation() != null) {
							mapController.animateTo(CurrentRun.getCurrentRun().myLocationOverlay.getMyLocation());
							if (!found) {
								// An accuracy of 35 keeps waiting while 12 triggers the
								// announcement; the map still follows the location either way.
								if (CurrentRun.getCurrentRun().myLocationOverlay.currentAccuracy < 20) {
									TextView gpsStatus = (TextView) findViewById(R.id.gpsStatusText);
									gpsStatus.setText(MenuLoadingGPS.this.getString(R.string.GPS_FOUND));
									TextView startTraining = (TextView) findViewById(R.id.startTraining);
									startTraining.setText(MenuLoadingGPS.this.getString(R.string.GPS_STARTTRAINING));
									CurrentRun.currentContext = MenuLoadingGPS.this;
									CurrentRun.playAudioBit("GPS.mp3");
									sendMessage("found");
									// Later ticks keep moving the map but never repeat the texts,
									// sound or message.
									found = true;
								}
							}
						}
					}
				}
			}
		});}}, 0, 1000);
	}
	
	public void onDestroy(){ 
		super.onDestroy();
		currentInstance = null;
		mGoogleApiClient.disconnect();
	}
	
	//Always set
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// Back button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			pressedBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The node lookup blocks on await, so it runs in doInBackground. The sends happen in
	 * onPostExecute on the UI thread. Each node gets path "/runtrainer/gps/" plus the message and
	 * no payload; with no nodes, nothing is sent.
	 */
	private void sendMessage(final String message) {
        new AsyncTask<Void, Void, List<Node>>() {
			@Override
			protected List<Node> doInBackground(Void... params) {
				return getNodes();
			}

			@Override
			protected void onPostExecute(List<Node> nodes) {
				for (Node node : nodes) {
					Log.v("DEBUG", "telling " + node.getId() + " i am " + message);
					// The connection state is only logged; the send is attempted either way.
					if (mGoogleApiClient.isConnected()) {
						Log.d("DEBUG", "Connected");
				    } else {
				    	Log.d("DEBUG", "Not connected");
				    }
					PendingResult<MessageApi.SendMessageResult> result =
							Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), "/runtrainer/gps/" + message, null);
					result.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
						@Override
						public void onResult(MessageApi.SendMessageResult sendMessageResult) {
							Log.v("DEBUG", "Phone: " + sendMessageResult.getStatus().getStatusMessage());
						}
					});
				}
			}
		}.execute();
	}

	/**
	 * Must run off the main thread because await() blocks until the connected-node query answers.
	 * Copies the nodes into a new list for the caller.
	 */
	private List<Node> getNodes() {
	    List<Node> results = new ArrayList<Node>();

	    NodeApi.GetConnectedNodesResult rawNodes =
	            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();

	    for (Node node : rawNodes.getNodes()) {
	        results.add(node);
	    }

	    return results;
	}
}
