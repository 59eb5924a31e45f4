/*
 * Drives the screen shown during a run. It displays elapsed time, distance, speed, training steps,
 * the current song and the route map, all read from the shared CurrentRun state, and mirrors that
 * state to a paired wearable. onStart wires the buttons, builds a two-page snapping pager with the
 * steps and map pages, and can run a three-second countdown. onResume starts a 100 ms timer that
 * drives update() and a 1 s timer that drives wearUpdate(), both on the UI thread. Either loop
 * closes the screen once the finish dialog sets shouldFinish, and all watch traffic goes through
 * sendMessage.
 */
package com.velravia.RunTrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velravia.library.SnapScrollView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as the touch listener for the root layout, where onTouch consumes every touch.
 */
public class MenuTrainingFree extends MapActivity implements View.OnTouchListener{

	private float currentX;
	private SnapScrollView snapScrollView;
	private View steps;
	private View map;
	private MapView mapView;
	private MapController mapController;
	/**
	 * Counts update() calls between map overlay rebuilds; see the tickCount check near the end of
	 * update().
	 */
	private int tickCount;
	private MapRouteOverlay myLocationOverlay;
	/**
	 * Static handle to the live screen, set in onCreate and cleared in onDestroy only while it
	 * still points at this instance, so destroying an older screen does not wipe a newer one's
	 * reference.
	 */
	public static MenuTrainingFree currentInstance;
	
	/**
	 * Playlist index whose metadata was last read; -1 makes the first update with a non-empty
	 * playlist read the song data.
	 */
	private int currentPos = -1;
	/**
	 * Static, so it outlives a single instance: onResume creates it only when it is null, and
	 * every cancel site also nulls it so the next onResume can start a fresh one.
	 */
	private static Timer updateTimer; //timer for updating the screen
	/**
	 * Not stopped in onPause, so watch updates continue while the screen is hidden; it is
	 * cancelled on finish or in onDestroy.
	 */
	private static Timer wearTimer; //timer for updating the watch
	
	/**
	 * Set only by the Yes button of the finish dialog; the next update() or wearUpdate() tick
	 * performs the teardown.
	 */
	public boolean shouldFinish; //When true, the activity should close
	/**
	 * Reset to false in onStart; while true, update() cancels the screen timer on each call.
	 */
	private boolean shouldCancelTimer; //Should stop updating
	
	private TextView speedText;
	private TextView timeText;
	private TextView distanceText;
	private TextView now;
	private TextView step1;
	private TextView step2;
	private TextView songText;
	
	/**
	 * Pause state seen on the previous update(), used to detect pause changes made outside this
	 * screen's button.
	 */
	private boolean wasPaused;
	
	/**
	 * Static and reset to -1 in onStart so that the first update with step labels always fills
	 * them in.
	 */
	private static int currentStep = -1; //The currently running step
	
	private ImageButton playButton;
	
	/**
	 * Built and connected in onCreate and disconnected in onDestroy; sendMessage and getNodes both
	 * use it for wearable messaging.
	 */
	private GoogleApiClient mGoogleApiClient;
	private String mTrack; //Current playing Track
	private String mArtist; //Current playing Artist
	
	//If the previous button was pressed, go to the previous track
	private void pressedPrevious(){
		// With an empty playlist nothing happens; the skip goes through the remote player
		// interface, and a RemoteException is only logged.
		if(MusicPlayer.getMusicPlayer(this).getPlayList().size()>0){
			try {
				MusicPlayer.mpInterface.skipBack();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	//If the next button was pressed, go to the next track
	private void pressedNext(){
		// Same empty-playlist guard and logging as pressedPrevious, skipping forward instead.
		if(MusicPlayer.getMusicPlayer(this).getPlayList().size()>0){
			try {
				MusicPlayer.mpInterface.skipForward();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	//if the play/pause button was pressed, pause the player or play the current song
	private void pressedPlayPause(){
		if(MusicPlayer.getMusicPlayer(this).getPlayList().size()>0){
			try {
				// If a song is loaded, pause() is called and the button is then set from
				// isPaused(), so it shows play while paused and pause otherwise.
				if(MusicPlayer.mpInterface.getLoadedSong()){
					MusicPlayer.mpInterface.pause();
					if(MusicPlayer.mpInterface.isPaused()) playButton.setBackgroundResource(R.drawable.music_play);
					else playButton.setBackgroundResource(R.drawable.music_pause);
				}
				else{	
					// With no song loaded, plays the playlist entry at the player's current
					// position; that position must index into the playlist, or the get() call
					// throws.
					MusicPlayer.mpInterface.playFile(MusicPlayer.mpInterface.getPosition(), MusicPlayer.getMusicPlayer(this).getPlayList().get(MusicPlayer.mpInterface.getPosition()).path);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	//if the edit button was pressed, open the music picker.
	private void pressedEdit(){
		Intent i = new Intent(this, MusicPicker.class);
		startActivity(i);
	}
	
	//If the back button was pressed, ask if the user wants to stop the run.
	private void pressedBack(){
		// The Yes button only raises shouldFinish, so the screen closes on the next timer tick, up
		// to about 100 ms later, rather than inside the dialog callback.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(getString(R.string.RUN_FINISHTEXT)).setCancelable(true).setPositiveButton(getString(R.string.RUN_YES),
		    new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			shouldFinish = true;
			dialog.cancel();
		}
		}).setNegativeButton(getString(R.string.RUN_NO),
		   new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		}
		});
		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.RUN_FINISH));
		alert.setIcon(R.drawable.icon);
		alert.show();
	}
	
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.menutrainingfree);
	        
	        currentInstance = this;
	        
	        // Empty strings make wearUpdate report "No music playing" until update() has read real
	        // song metadata.
	        mArtist = "";
	        mTrack = "";
	        
	        // The client is built with the Wearable API, and its callbacks only log; connect()
	        // returns before the connection exists.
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
	        
	        mGoogleApiClient.connect();
	    }
	  
	  //Toggle the pause state of the run and update the button
	  public void pauseRun(){
		  // pauseCurrentRun flips the run's state, and the label change is posted through
		  // runOnUiThread, so this method can be called from any thread; the watch gets
		  // "run/runpaused" or "run/runactive".
		  CurrentRun.pauseCurrentRun(getApplicationContext());
		  if(CurrentRun.getCurrentRun().runPaused){
			  runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						 TextView pause = (TextView)findViewById(R.id.pauzeButton);
						 pause.setBackgroundResource(R.drawable.menu_resume);
						 pause.setText(getString(R.string.RUN_CONTINUE));
						 sendMessage("run/runpaused");
					}
				});
		  }else{
			  runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						 TextView pause = (TextView)findViewById(R.id.pauzeButton);
						 pause.setText(getString(R.string.RUN_PAUSE));
						 pause.setBackgroundResource(R.drawable.menu_pauze);
						 sendMessage("run/runactive");
					}
				});
		  }
	  }
	  
	  //Depending on the gender, update the header logo
	  private void updateLogoHeader(){
		  SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		  ImageView logoHeader = (ImageView) findViewById(R.id.logoHeader);
		  // The preference defaults to true, and only an explicit false swaps in the male logo;
		  // otherwise the layout's own image stays.
		  if(pref.getBoolean("Gender",true) == false) logoHeader.setImageResource(R.drawable.male_runner_logo);
	  }
	  
	  //Set up the run screen
	  @Override
	    public void onStart() {
	        super.onStart();
	        updateLogoHeader();
	        // Resetting the step index forces update() to rewrite the step labels on this start.
	        currentStep = -1;
	        CurrentRun.currentContext = this;
	        ImageButton toRightButton = (ImageButton) findViewById(R.id.toRightButton);
	        toRightButton.setOnClickListener(new View.OnClickListener() {
	        
	      		@Override
	      		public void onClick(View view) {
	      	       	// The right arrow opens the GPS screen for free runs and the steps screen
	      	       	// otherwise, both with the right-to-left slide animation.
	      	       	if(CurrentRun.runIsFreeRun){
	      	       		Intent i = new Intent(MenuTrainingFree.this, MenuTrainingFreeGPS.class);
	    	        	startActivity(i);
	    	        	overridePendingTransition(R.anim.righttoleft_in, R.anim.righttoleft_out);
	      	       	}else{
	      	       		Intent i = new Intent(MenuTrainingFree.this, MenuTrainingFreeSteps.class);
	    	        	startActivity(i);
	    	        	overridePendingTransition(R.anim.righttoleft_in, R.anim.righttoleft_out);
	      	       	}
	      		}
	      	});
	        
	        shouldFinish = false;
	        shouldCancelTimer = false;
	        
	        RelativeLayout layMain = (RelativeLayout)findViewById(R.id.FrameLayout1);
	    	// onTouch returns true, so touches on the root layout are consumed here.
	    	layMain.setOnTouchListener(this);
	    	
	    	TextView title = (TextView)findViewById(R.id.titleText);
	    	title.setText(CurrentRun.runType);
	    	
	    	songText = (TextView)findViewById(R.id.songText);
	    	
	    	timeText = (TextView)findViewById(R.id.timeText);
	    	
	    	distanceText = (TextView)findViewById(R.id.distanceText);
	    	
	    	speedText = (TextView)findViewById(R.id.speedText);
	    	
	    	//Event for when the pause/resume button was pressed
	    	TextView pause = (TextView)findViewById(R.id.pauzeButton);
	    	// Same toggle as pauseRun, done directly because click listeners already run on the UI
	    	// thread.
	    	pause.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					CurrentRun.pauseCurrentRun(getApplicationContext());
					TextView pause = (TextView)findViewById(R.id.pauzeButton);
					if(CurrentRun.getCurrentRun().runPaused){
						 pause.setBackgroundResource(R.drawable.menu_resume);
						 pause.setText(getString(R.string.RUN_CONTINUE));
						 sendMessage("run/runpaused");
					}else{
						 pause.setText(getString(R.string.RUN_PAUSE));
						 pause.setBackgroundResource(R.drawable.menu_pauze);
						 sendMessage("run/runactive");
					}
				}
			});
	        // The run may already be paused when the screen starts, so the button is first drawn
	        // from the run's state.
	        if(CurrentRun.getCurrentRun().runPaused){
	        	pause.setBackgroundResource(R.drawable.menu_resume);
	       		pause.setText(getString(R.string.RUN_CONTINUE));
	        }else{
	        	pause.setBackgroundResource(R.drawable.menu_pauze);
	        	pause.setText(getString(R.string.RUN_PAUSE));
	        }
	        // Seeding wasPaused keeps update() from treating the starting state as a change.
	        wasPaused = CurrentRun.getCurrentRun().runPaused;
	        
	        //Event for when the previous button was pressed
	        ImageButton prev = (ImageButton)findViewById(R.id.prevButton);
	        prev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					pressedPrevious();
				}
			});
	        
	      //Event for when the next button was pressed
	        ImageButton next = (ImageButton)findViewById(R.id.nextButton);
	        next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					pressedNext();
				}
			});
	        
	        //Event for when the play/pause button was pressed
	        playButton = (ImageButton)findViewById(R.id.playButton);
	        playButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					pressedPlayPause();
				}
			});
	        // Starts with the play icon; update() switches it once the player reports a loaded
	        // song.
	        playButton.setBackgroundResource(R.drawable.music_play);
	      
	      //Event for when the finish button was pressed
	        TextView back = (TextView)findViewById(R.id.finishButton);
	        back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					pressedBack();
				}
			});
	        
	        // Fills the text views at once, before the first timer tick; they must be looked up
	        // above first. The step labels are inflated only below, so update() skips them here,
	        // and currentStep stays -1 until a later tick fills them.
	        update();
	       
	    	// The pager has two pages of screen width each and is built only while snapScrollView
	    	// is null, so a restarted screen reuses the pages it already built.
	    	int width = getWindowManager().getDefaultDisplay().getWidth();
			if(snapScrollView == null){
				snapScrollView = new SnapScrollView(this, 2,width);
					
				RelativeLayout eventLayout = (RelativeLayout) findViewById(R.id.scrollViewRun);
				eventLayout.addView(snapScrollView);

				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				
				snapScrollView.addView(layout);
				
				//if this isn't a free run, show the step screen
				if(CurrentRun.runIsFreeRun == false && steps == null){
					steps = getLayoutInflater().inflate(R.layout.menutrainingsteps, null);
					layout.addView(steps);
					
					now = (TextView)steps.findViewById(R.id.nowText);
					
					step1 = (TextView)steps.findViewById(R.id.step1);
					step2 = (TextView)steps.findViewById(R.id.step2);
				}
				
				//Show the map screen
				if(map == null){
					map = getLayoutInflater().inflate(R.layout.menutrainingmap, null);
					layout.addView(map);
				}
				
			}
			
			
			//Setup the map
			mapView = (MapView) map.findViewById(R.id.MapView);
			mapView.setBuiltInZoomControls(false);
			mapController = mapView.getController();
			mapController.setZoom(18);
			myLocationOverlay = new MapRouteOverlay(this, mapView);
			myLocationOverlay.disableMyLocation();
			mapView.getOverlays().add(myLocationOverlay);
			
			//Fetch the location array from the current run
			ArrayList<Location> locations =  new ArrayList<Location>();
			if(CurrentRun.getCurrentRun().myLocationOverlay != null){
				if(CurrentRun.getCurrentRun().myLocationOverlay.getLocationArray() != null){
					locations = CurrentRun.getCurrentRun().myLocationOverlay.getLocationArray();
				}
			}
			
			//and display it on the map
			myLocationOverlay.setRoute(locations);
			if(CurrentRun.getCurrentRun().myLocationOverlay != null){
				mapView.getOverlays().add(CurrentRun.getCurrentRun().myLocationOverlay);
			}
			
			// Set after the update() call above, so that call's increment is discarded and the
			// periodic rebuild counts from 1.
			tickCount = 1; //tick counter
			            
			//if the run is just starting, show a countdown for 3 seconds
			if(CurrentRun.getCurrentRun().hasToStart == true){
	        	sendMessage("countdown/3");
				final Handler handler = new Handler();
	        	handler.postDelayed(new Runnable() {

	        	@Override
	        	public void run() {
	        		 runOnUiThread(new Runnable() {
						
							@Override
							public void run() {
								
								sendMessage("countdown/2");
								TextView countDown = (TextView)findViewById(R.id.textCountdown);
								countDown.setText("2");
								
								handler.postDelayed(new Runnable() {

					        	@Override
					        	public void run() {
					        		 runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											sendMessage("countdown/1");
											TextView countDown = (TextView)findViewById(R.id.textCountdown);
											countDown.setText("1");
											
											handler.postDelayed(new Runnable() {
							 			        @Override
							 			        public void run() {
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														sendMessage("countdown/start");
														RelativeLayout layoutCountdown = (RelativeLayout)findViewById(R.id.layoutCountdown);
														layoutCountdown.setVisibility(View.GONE);
														CurrentRun.setHasToStartToFalse();
													}
												});
							 			        
										  }
											}, 1000);
									}});
					  }}, 1000);
							}});
	        	}}, 1000);
			}else{
				// A run that has already started gets no countdown, and the overlay is hidden
				// straight away.
				RelativeLayout layoutCountdown = (RelativeLayout)findViewById(R.id.layoutCountdown);
				layoutCountdown.setVisibility(View.GONE);
			}
	    }
	  
	   @Override
	    public void onResume() {
	    	super.onResume();
	    	
	    	//Start the update timer that updates the screen
	    	if(updateTimer == null){
	    		updateTimer = new Timer();
		    	updateTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								update();
							}
						});
						
					}
		    		
		    	}, 0, 100);
	    	}
	    	
	    	//Start the update timer for the watch
	    	if(wearTimer == null){
	    		wearTimer = new Timer();
		    	wearTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								wearUpdate();
							}
						});
						
					}
		    		
		    	}, 0, 1000);
	    	}
		}
	
	  @Override
		public void onPause() {
			super.onPause();
			
			//Make sure the update timer is disabled when the app wants to go to sleep
			if(updateTimer != null){
				updateTimer.cancel();
				updateTimer = null;
			}
		}
	  
	  @Override
		public void onStop(){
		  super.onStop();
		}
	  

	    @Override
	    protected boolean isRouteDisplayed() {
	        return false;
	    }
	    
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Swallows the first back key press so the hardware key cannot leave the run; repeat
	        // events go to the superclass.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);

	    }
	    
	    //Update function for the watch
	    public void wearUpdate(){
	    	if(shouldFinish == false){
		    	CurrentRun currentRun = CurrentRun.getCurrentRun();
				SharedPreferences pref = getSharedPreferences("RunTrainer",Context.MODE_PRIVATE);
				// Divides runDistance by 1000, then multiplies by 0.621371192 when the measure
				// setting equals the miles string; for example, 5000 gives 5.0, or about 3.107 in
				// miles.
				float distance = currentRun.runDistance/1000.0f;
	            
	            if(pref.getString("settingMeasure",getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES))){
	            	distance = (float) (distance * 0.621371192);
	            }
	            
	            //Send this to the watch
				if(CurrentRun.runIsFreeRun == true){
					if(pref.getString("settingMeasure",getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES))){
						sendMessage("freerun/time/"+ (int) currentRun.runTimer+"/distance/"+distance+"/measurement/MILES");
					}else{
						sendMessage("freerun/time/"+ (int) currentRun.runTimer+"/distance/"+distance+"/measurement/KM");
					}
				}else{
					if(pref.getString("settingMeasure",getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES))){
						sendMessage("training/time/"+ (int) currentRun.runTimer+"/distance/"+distance+"/measurement/MILES");
					}else{
						sendMessage("training/time/"+ (int) currentRun.runTimer+"/distance/"+distance+"/measurement/KM");
					}
				}
				if(pref.getString("settingMeasure",getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES))){
					Log.d("DEBUG", "Sending message: time/"+ (int) currentRun.runTimer+"/distance/"+distance+"/measurement/MILES");
				}else{
					Log.d("DEBUG", "Sending message: time/"+ (int) currentRun.runTimer+"/distance/"+distance+"/measurement/KM");
				}

				
				// The song message is sent only when the player position falls inside the
				// playlist; the position defaults to 0 if the remote call fails. Empty artist and
				// track give "No music playing", while null values give "Unidentified song".
				if(MusicPlayer.getMusicPlayer(this).getPlayList().size()>0){
					
					int pos = 0;
					try {
						pos = MusicPlayer.mpInterface.getPosition();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					if(pos < MusicPlayer.getMusicPlayer(this).getPlayList().size()){
						if(mArtist != null && mTrack != null){
							if(mArtist.equalsIgnoreCase("") && mTrack.equalsIgnoreCase("")){
								sendMessage("music/artist/No music playing");
							}else{
								sendMessage("music/artist/"+mArtist+"/track/"+mTrack);
							}
							
						}else{
							sendMessage("music/artist/Unidentified song");
						}
					}

				}
		    }else{ //Should finish
		    	// Same teardown as in update(): both loops check the flag, so whichever ticks
		    	// first closes the screen, and both timers are nulled so a later onResume can
		    	// start new ones.
		    	Log.d("FINISH", "shouldfinish true");
		    	if(updateTimer != null){
		    		updateTimer.cancel();
		    		updateTimer = null;
		    	}
		    	
		    	if(wearTimer != null){
		    		wearTimer.cancel();
		    		wearTimer = null;
		    	}

		    	MenuMyLogRun.justFinished = true;
		    	sendMessage("run/finished");
		    	Intent i = new Intent(this, MenuMyLogRun.class);
				startActivity(i);
				if(snapScrollView != null){
					snapScrollView.removeAllViews();
					steps = null;
					snapScrollView = null;
				}
				
				if(myLocationOverlay != null){
					myLocationOverlay = null;
				}
				
				if(mapView != null){
					mapView = null;
				}
				finish();
		    } 
	    }
	    
	    //Update function for the activity
	   public void update(){
			// Runs every 100 ms on the UI thread while the timer is active, and once from onStart.
			CurrentRun currentRun = CurrentRun.getCurrentRun();
			if(shouldCancelTimer == true){
				if(updateTimer != null){
					updateTimer.cancel();
					updateTimer = null;
				}
			}
			
			//On finish
			if(shouldFinish == true){
				Log.d("FINISH", "shouldfinish true");
		    	if(updateTimer != null){
		    		updateTimer.cancel();
		    		updateTimer = null;
		    	}
				
		    	if(wearTimer != null){
		    		wearTimer.cancel();
		    		wearTimer = null;
		    	}
		    	
		    	MenuMyLogRun.justFinished = true;
		    	sendMessage("run/finished");
		    	Intent i = new Intent(this, MenuMyLogRun.class);
				startActivity(i);
				if(snapScrollView != null){
					snapScrollView.removeAllViews();
					steps = null;
					snapScrollView = null;
				}
				
				if(myLocationOverlay != null){
					myLocationOverlay = null;
				}
				
				if(mapView != null){
					mapView = null;
				}
				
				finish();
			}
			else{
				//If the current running state has changed, update the pause button
				if(wasPaused != currentRun.runPaused){
					TextView pause = (TextView)findViewById(R.id.pauzeButton);
					if(!currentRun.runPaused){
						 pause.setText(getString(R.string.RUN_PAUSE));
						 pause.setBackgroundResource(R.drawable.menu_pauze);
					}
				}
				wasPaused = currentRun.runPaused;
				
				//Update the timer
				if(((int)currentRun.runTimer) % 60 < 10){
					 timeText.setText(((int)currentRun.runTimer) / 60 + ":0"+ ((int)currentRun.runTimer) % 60);
				}else{
					timeText.setText(((int)currentRun.runTimer) / 60 + ":"+ ((int)currentRun.runTimer) % 60);
				}
				
				//Update the distance
				 SharedPreferences pref = getSharedPreferences("RunTrainer",Context.MODE_PRIVATE);
				 float distance = currentRun.runDistance/1000.0f;
		            
		            if(pref.getString("settingMeasure",getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES))){
		            	distance = (float) (distance * 0.621371192);
		            }
				// Two decimals, formatted with the default locale.
				distanceText.setText(String.format("%.2f", distance));
				
				//Update the speed
				if(pref.getString("settingMeasure",getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES))){
					// runSpeed gets the same 0.621371192 factor when the miles setting is active.
					speedText.setText("" + String.format("%.2f", (currentRun.runSpeed*0.621371192))); 
	            }else{
	            	speedText.setText("" + String.format("%.2f", currentRun.runSpeed)); 
	            }
				
				//Update the training steps
				if(now != null && step1 != null && step2 != null){
					// Labels are rewritten only when the run's step index changes. They show the
					// current step and the next two, blanking slots past the end; for example,
					// with four steps at index 2, the labels show steps 2 and 3 and a blank.
					if(currentStep != CurrentRun.trainingStep){
						
						Log.d("STEP", "Changed to: " + CurrentRun.trainingStep);
						if(CurrentRun.trainingStep < CurrentRun.currentTraining.stepList.size()){
							now.setText(CurrentRun.currentTraining.stepList.get(CurrentRun.trainingStep).stepName);
							
							if(CurrentRun.trainingStep+1 < CurrentRun.currentTraining.stepList.size()){
								step1.setText(CurrentRun.currentTraining.stepList.get(CurrentRun.trainingStep+1).stepName);
								if(CurrentRun.trainingStep+2 < CurrentRun.currentTraining.stepList.size()){
									step2.setText((CurrentRun.currentTraining.stepList.get(CurrentRun.trainingStep+2).stepName));
								}else{
									step2.setText("");
								}
							}else{
								step1.setText("");
							}
							// The watch gets all three labels in one message whenever the index is
							// still inside the step list.
							sendMessage("training/step1/"+now.getText().toString()+"/step2/"+step1.getText().toString()+"/step3/"+step2.getText().toString());
						}else{
							// Past the last step only the first label changes, and no step message
							// is sent to the watch.
							now.setText("Finished"); //set to finished. No steps left
						}
					}
					currentStep = CurrentRun.trainingStep;
				}
				
				//Music player
				if(MusicPlayer.getMusicPlayer(this).getPlayList().size()>0){
					
					int pos = 0;
					try {
						pos = MusicPlayer.mpInterface.getPosition();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Metadata is read only when the player position changes and is inside the
					// playlist; the file is located by joining the entry's path and song name with
					// "/".
					if(currentPos != pos && pos < MusicPlayer.getMusicPlayer(this).getPlayList().size()){
						//Get Track data. Artist and Track name.
						MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
						try {
							metaRetriever.setDataSource(MusicPlayer.getMusicPlayer(this).getPlayList().get(pos).path+"/"+MusicPlayer.getMusicPlayer(this).getPlayList().get(pos).songName);
							mArtist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				            mTrack = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
						} catch (RuntimeException e) {
							// A song file that can't be read is an unidentified song too
							e.printStackTrace();
							mArtist = null;
							mTrack = null;
						}
						// release() is declared to throw IOException, which is only logged.
						try {
							metaRetriever.release();
						} catch (IOException e) {
							e.printStackTrace();
						}
			            songText.setText(mTrack);
						// Recorded even after a failed read, so an unreadable song is not retried
						// on every tick.
						currentPos = pos;
					}
					
					try {
						// The play icon is synced on every tick, so a pause or play started
						// elsewhere still shows here.
						if(MusicPlayer.mpInterface.getLoadedSong()){
							if(MusicPlayer.mpInterface.isPaused()) playButton.setBackgroundResource(R.drawable.music_play);
							else playButton.setBackgroundResource(R.drawable.music_pause);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				//Update the map
				if(CurrentRun.getCurrentRun() != null && CurrentRun.getCurrentRun().myLocationOverlay != null && CurrentRun.getCurrentRun().myLocationOverlay.getMyLocation() != null && mapController != null){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mapController.animateTo(CurrentRun.getCurrentRun().myLocationOverlay.getMyLocation());
							
							if(CurrentRun.getCurrentRun().myLocationOverlay.getLocationArray().size() > myLocationOverlay.getLocationArray().size()){
								mapView.invalidate();
								mapView.getOverlays().clear();
								myLocationOverlay = new MapRouteOverlay(MenuTrainingFree.this, mapView);
								myLocationOverlay.disableMyLocation();
								mapView.getOverlays().add(myLocationOverlay);
								myLocationOverlay.setRoute(CurrentRun.getCurrentRun().myLocationOverlay.getLocationArray());
								mapView.getOverlays().add(CurrentRun.getCurrentRun().myLocationOverlay);
								mapView.postInvalidate();
								Context context = getApplicationContext();
								 CharSequence text = "Update!";
								 int duration = Toast.LENGTH_LONG;

								 Toast toast = Toast.makeText(context, text, duration);
								 toast.show();
							}
							
						}
					});
				}
				
				//Every 10 ticks, rebuild the route overlays on the map
				if(tickCount == 11){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mapView.invalidate();
							mapView.getOverlays().clear();
							myLocationOverlay = new MapRouteOverlay(MenuTrainingFree.this, mapView);
							myLocationOverlay.disableMyLocation();
							mapView.getOverlays().add(myLocationOverlay);
							// As in onStart, a run without a location overlay has no route to show
							if(CurrentRun.getCurrentRun().myLocationOverlay != null){
								myLocationOverlay.setRoute(CurrentRun.getCurrentRun().myLocationOverlay.getLocationArray());
								mapView.getOverlays().add(CurrentRun.getCurrentRun().myLocationOverlay);
							}
							mapView.postInvalidate();
							tickCount=0;
						}
					});
				}
				tickCount++;
			}
		}
	

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		return true;
	}

	 @Override
	    public void onDestroy() {
	        super.onDestroy();
	        if(currentInstance == this)
	        	currentInstance = null;
	        //The watch timer sends through this screen's client, so a new screen starts its own
	        if(wearTimer != null){
	        	wearTimer.cancel();
	        	wearTimer = null;
	        }
	        // The client is disconnected after the watch timer is cancelled.
	        mGoogleApiClient.disconnect();
	    }
	 
	//Send a message to all connected wearable nodes
	 private void sendMessage(final String state){
			
			 // The blocking node lookup runs in the background, and the sends happen in
			 // onPostExecute on the UI thread. Each node gets "/runtrainer/run/" plus the state
			 // with no payload, for example "/runtrainer/run/countdown/2". With no connected nodes
			 // nothing is sent, and the results are only logged.
			 new AsyncTask<Void, Void, List<Node>>() {
				    @Override
				    protected List<Node> doInBackground(Void... params) {
				    	return getNodes();
				    }
				    @Override
				    protected void onPostExecute(List<Node> nodeList) {
				        for (Node node : nodeList) {
				            Log.v("DEBUG", "telling " + node.getId() + " i am " + state);
				            PendingResult<MessageApi.SendMessageResult> result = Wearable.MessageApi
				            .sendMessage(mGoogleApiClient, node.getId(), "/runtrainer/run/"+state, null);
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

		    //Blocks until the connected nodes are known, so call it off the main thread
		    private List<Node> getNodes() {
		        List<Node> nodes = new ArrayList<Node>();
		        // await() blocks the calling thread until the connected-node result arrives.
		        NodeApi.GetConnectedNodesResult rawNodes =
		                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
		        // The nodes are copied into a new list for sendMessage to iterate over.
		        for (Node node : rawNodes.getNodes()) {
		            nodes.add(node);
		        }
		        return nodes;
		    }

}
