/*
 * Handles messages from connected wearables and picks an action from each message path. Music
 * commands go to the playback service through MusicPlayer.mpInterface. Run commands go to
 * MenuLoadingGPS, MenuTrainingFree and CurrentRun. Replies go to every connected node under
 * "/runtrainer/message/" followed by a state such as "music/paused" or "run/runactive". A Google
 * API client, connected in onCreate and disconnected in onDestroy, is shared by the node lookup
 * and the sending.
 */
package com.velravia.RunTrainer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.List;

public class RunWearable extends WearableListenerService {
private GoogleApiClient mGoogleApiClient;
	
	private String TAG = "RunTrainer";
	

	
	@Override
	public void onCreate() {
		super.onCreate();

		mGoogleApiClient = new GoogleApiClient.Builder(this)
		    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
		        @Override
		        public void onConnected(Bundle connectionHint) {
		            Log.d(TAG, "onConnected: " + connectionHint);
		            // Now you can use the Data Layer API
		        }
		        @Override
		        public void onConnectionSuspended(int cause) {
		            Log.d(TAG, "onConnectionSuspended: " + cause);
		        }
		    })
		    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
		        @Override
		        public void onConnectionFailed(ConnectionResult result) {
		            Log.d(TAG, "onConnectionFailed: " + result);
		        }
		    })
		// Request access only to the Wearable API
		    .addApi(Wearable.API)
		    .build();

		mGoogleApiClient.connect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mGoogleApiClient.disconnect();
	}
	
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		Log.d(TAG, "Message received: " + messageEvent.getPath());
		
		// Paths are matched by suffix in this order, so any path ending in "pause" takes this
		// branch; "run/pauserun" ends in "pauserun" and reaches its own branch.
		if ( messageEvent.getPath().endsWith("pause")) {
			try {
				MusicPlayer.mpInterface.pause();
				
				// The state is read after the pause call, so the reply reports the result rather
				// than the request.
				if ( MusicPlayer.mpInterface.isPaused() )
					sendMessage("music/paused");
				else
					sendMessage("music/playing");
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		 } else if ( messageEvent.getPath().endsWith("music/state")) {
			 try {
				 if ( MusicPlayer.mpInterface.isPaused() )
					 sendMessage("music/paused");
				 else
					 sendMessage("music/playing");
			 } catch ( RemoteException e ) {
				 e.printStackTrace();
			 }
		 } else if ( messageEvent.getPath().endsWith("next")) {
			 try {
				 MusicPlayer.mpInterface.skipForward();
			 } catch ( RemoteException e ) {
				 e.printStackTrace();
			 }
		 } else if ( messageEvent.getPath().endsWith("prev")) {
			 try {
				 MusicPlayer.mpInterface.skipBack();
			 } catch ( RemoteException e ) {
				 e.printStackTrace();
			 }
		 } else if ( messageEvent.getPath().contains("/startrun/go")) {
			 if ( MenuLoadingGPS.currentInstance != null) {
				 MenuLoadingGPS.currentInstance.pressedStartTraining();
			 }
		 } else if ( messageEvent.getPath().endsWith("run/pauserun"))  {
			 // No reply is sent when no training screen exists.
			 if ( MenuTrainingFree.currentInstance != null ) {
				 MenuTrainingFree.currentInstance.pauseRun();
				 // runPaused is read after pauseRun, so the reply gives the state that results.
				 if ( CurrentRun.getCurrentRun().runPaused )
					 sendMessage("run/runpaused");
				 else
					 sendMessage("run/runactive");
			 }
		 } else if ( messageEvent.getPath().endsWith("run/state")) {
			 // With no current run the watch is told "run/rununavailable".
			 if ( CurrentRun.getCurrentRun() != null ) {
				 if ( CurrentRun.getCurrentRun().runPaused )
					 sendMessage("run/runpaused");
				 else
					 sendMessage("run/runactive");
			 } else
					sendMessage("run/rununavailable");
		 } else if ( messageEvent.getPath().endsWith("run/finishrun")) {
			 if ( MenuTrainingFree.currentInstance != null ) {
				 // Only a flag is set here; acting on it is left to the training screen.
				 MenuTrainingFree.currentInstance.shouldFinish = true;
			 }
		 }
	}



	// Send a message to all connected nodes
	// for each node (wearable devices) registered
	private void sendMessage( final String _message ) {
		// Use AsyncTask to avoid blocking the UI thread.
		new AsyncTask<Void, Void, List<Node>>() {
			// getNodes blocks in await, so it runs off the main thread; sending happens in
			// onPostExecute because sendMessage returns a PendingResult that is handled by a
			// callback.
			@Override
			protected List<Node> doInBackground(Void... args) {
				return getNodes();
			}

			@Override
			protected void onPostExecute(List<Node> nodes) {
				// Each node gets its own message; with no connected nodes nothing is sent.
				for (Node node : nodes) {
					
					Log.d(TAG, "It's about sending Node: " + node.getId() + " a message");
					
					
					// The state travels in the path; the payload is null.
					PendingResult<MessageApi.SendMessageResult> result =
		        			 Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),"/runtrainer/message/"+_message, null);
					
					result.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
						@Override
						public void onResult(MessageApi.SendMessageResult sendMessageResult) {
							Log.d(TAG, "Phone: " + sendMessageResult.getStatus().getStatusMessage());
						}
					});
				}
			}
		}.execute();
	}

	// Fetch the list of connected nodes
	private List<Node> getNodes() {
		List<Node> nodes = new ArrayList<Node>();
		// await blocks until the connected-node list arrives.
		NodeApi.GetConnectedNodesResult rawNodes =
		        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
		
		for ( Node node : rawNodes.getNodes()) {
			nodes.add(node);
		}
		return nodes;
	}
}
