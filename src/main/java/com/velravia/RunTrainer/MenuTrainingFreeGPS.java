/*
 * Shows a live map of the current run: a route overlay copied from the run's own location overlay
 * is drawn beneath that overlay, and the map follows the runner's position. onStart builds the
 * overlays and wires the back, pause and finish controls. onResume starts a 100 ms Timer whose
 * update() posts map work to the UI thread. The back arrow, back key, a rightward swipe, the
 * finish dialog and onPause only set the shouldGoBack or shouldFinish flags. The next update()
 * acts on those flags: it cancels the timer and then either finishes this screen or opens
 * MenuMyLogRun.
 */
package com.velravia.RunTrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Timer;
import java.util.TimerTask;

public class MenuTrainingFreeGPS extends MapActivity implements View.OnTouchListener
{
	private MapView mapView;
	private MapController mapController;
	/**
	 * Local copy of the run's route, drawn under the run's live overlay. update() replaces it with
	 * a new instance on each rebuild and compares its point count with the run's.
	 */
	private MapRouteOverlay myLocationOverlay;
    private Timer updateTimer;
	
	/**
	 * Set from UI handlers and onPause, then read by update() on the Timer thread at its next
	 * tick. When both flags are set, shouldGoBack takes precedence.
	 */
	private boolean shouldGoBack;
    private boolean shouldFinish;
    /**
     * X position of the last ACTION_DOWN, used by onTouch to measure a swipe.
     */
    private float currentX;
    /**
     * Counts timer ticks between periodic overlay rebuilds in update().
     */
    private int tickCount;
    
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menutrainingfreegps);
        
        mapView = (MapView) findViewById(R.id.MapView);
        mapView.setBuiltInZoomControls(false);
        mapController = mapView.getController();
        // Fixed zoom level 18 with the built-in zoom controls hidden.
        mapController.setZoom(18);
    }
	
	private void updateLogoHeader()
	{
    	SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
    	
    	ImageView logoHeader = (ImageView) findViewById(R.id.logoHeader);
    	// Gender defaults to true when unset; only a stored false swaps in the male runner logo,
    	// otherwise the layout's image stays.
    	if(!pref.getBoolean("Gender", true))
    		logoHeader.setImageResource(R.drawable.male_runner_logo);
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		ImageButton toLeftButton = (ImageButton) findViewById(R.id.toLeftButton);
	    toLeftButton.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View arg0)
			{
				shouldGoBack = true;
			}
	    });
	    
	    updateLogoHeader();
	    // Both flags are cleared on every start, so a flag left from an earlier visit does not end
	    // the screen on the first tick.
	    shouldGoBack = false;
	    shouldFinish = false;
	    
	    RelativeLayout layMain = (RelativeLayout) findViewById(R.id.FrameLayout1);
        layMain.setOnTouchListener(this);
        
        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(CurrentRun.runType);
        
        // The copy has its own location tracking disabled and is given the run's current point
        // list as its route.
        myLocationOverlay = new MapRouteOverlay(this, mapView);		
		myLocationOverlay.disableMyLocation();
        mapView.getOverlays().add(myLocationOverlay);
        myLocationOverlay.setRoute(CurrentRun.getCurrentRun().myLocationOverlay.getLocationArray());
        
        //Add mine onTop from the current
        mapView.getOverlays().add(CurrentRun.getCurrentRun().myLocationOverlay);
        
        final TextView pause = (TextView) findViewById(R.id.pauzeButton);
        pause.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View arg0)
			{
				// The pause state is toggled first and then re-read, so the label and background
				// follow the state CurrentRun actually holds.
				CurrentRun.pauseCurrentRun(getApplicationContext());

		        TextView pause = (TextView) findViewById(R.id.pauzeButton);
		        if(CurrentRun.getCurrentRun().runPaused)
		        {
					pause.setBackgroundResource(R.drawable.menu_resume);
					pause.setText(getString(R.string.RUN_CONTINUE));
		        }
		        else
		        {
		        	pause.setText(getString(R.string.RUN_PAUSE));
					pause.setBackgroundResource(R.drawable.menu_pauze);
		        }
			}
        });
        
        // Uses the same label choice as the click handler, so a run that was already paused shows
        // Continue on arrival.
        if(CurrentRun.getCurrentRun().runPaused)
        {
			pause.setBackgroundResource(R.drawable.menu_resume);
			pause.setText(getString(R.string.RUN_CONTINUE));
        }
        else
        {
        	pause.setText(getString(R.string.RUN_PAUSE));
			pause.setBackgroundResource(R.drawable.menu_pauze);
        }
        
        // Starting at 1 makes the eleventh update, 1000 ms after the timer's first run at delay 0,
        // the first periodic rebuild.
        tickCount = 1;
        
        TextView finish = (TextView) findViewById(R.id.finishButton);
        finish.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View arg0)
			{
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(MenuTrainingFreeGPS.this);
				alt_bld.setMessage(getString(R.string.RUN_FINISHTEXT))
						.setCancelable(true)
								.setPositiveButton(getString(R.string.RUN_YES),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											// Only flags the request; update() on the next tick
											// cancels the timer and opens the run log.
											shouldFinish = true;
											dialog.cancel();
											
										}
									})
									.setNegativeButton(getString(R.string.RUN_NO), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									});
				AlertDialog alert = alt_bld.create();
				alert.setTitle(getString(R.string.RUN_FINISH));
				alert.setIcon(R.drawable.icon);
				alert.show();
			}
        });
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// update() runs on the Timer thread, so every view change in it is posted with
		// runOnUiThread. A timer left from before a pause is stopped first.
		if(updateTimer != null)
			updateTimer.cancel();
		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask() 
	    {
			public void run()
			{
				update();
			}
	    }, 0, 100);
	}
	
	@Override
    public void onPause()
	{
		super.onPause();
		// The timer is not cancelled here, so its next tick sees this flag, cancels itself and
		// finishes the screen.
		shouldGoBack = true;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		// Only the first back-press event is consumed and turned into a deferred back via the
		// flag; repeats and other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			shouldGoBack = true;
		else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}
	
	private void update()
	{
		// The map is recentered only once the run's overlay reports a location.
		if(CurrentRun.getCurrentRun().myLocationOverlay.getMyLocation() != null)
		{
	    	runOnUiThread(new Runnable()
	    	{
				public void run()
				{
					mapController.animateTo(CurrentRun.getCurrentRun().myLocationOverlay.getMyLocation());
					
					// A rebuild happens only when the run's overlay holds more points than the
					// local copy. The old overlays are cleared, a new copy is built from the full
					// list, and a toast announces the update.
					if(CurrentRun.getCurrentRun().myLocationOverlay.getLocationArray().size() > myLocationOverlay.getLocationArray().size())
					{
						mapView.invalidate();
				        mapView.getOverlays().clear();
				        
				        myLocationOverlay = new MapRouteOverlay(MenuTrainingFreeGPS.this, mapView);		
				        myLocationOverlay.disableMyLocation();
				        mapView.getOverlays().add(myLocationOverlay);
				        myLocationOverlay.setRoute(CurrentRun.getCurrentRun().myLocationOverlay.getLocationArray());
				        
				        //Add mine onTop from the current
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
		// Periodic full rebuild even without new points. tickCount is reset and incremented on the
		// timer thread.
		if(tickCount == 11)
		{
	    	runOnUiThread(new Runnable()
	    	{
				public void run()
				{
					mapView.invalidate();
			        mapView.getOverlays().clear();
			        myLocationOverlay = new MapRouteOverlay(MenuTrainingFreeGPS.this, mapView);		
			        myLocationOverlay.disableMyLocation();
			        mapView.getOverlays().add(myLocationOverlay);
			        myLocationOverlay.setRoute(CurrentRun.getCurrentRun().myLocationOverlay.getLocationArray());
			        
			        //Add mine onTop from the current
			        mapView.getOverlays().add(CurrentRun.getCurrentRun().myLocationOverlay);
			        
					mapView.postInvalidate();
				}
	    	});
			tickCount = 0;
		}

		// This check runs after any rebuild has been posted. The timer is cancelled and nulled
		// before leaving, so no further ticks run.
		if(shouldGoBack)
		{
			if(updateTimer != null)
			{
				updateTimer.cancel();
				updateTimer = null;
			}
			finish();
			overridePendingTransition(R.anim.lefttoright_in, R.anim.lefttoright_out);
		}
		else if(shouldFinish)
		{
			if(updateTimer != null)
			{
				updateTimer.cancel();
				updateTimer = null;
			}
			MenuMyLogRun.justFinished = true;
			Intent i = new Intent(MenuTrainingFreeGPS.this, MenuMyLogRun.class);
			// This screen is not finished here; the run log activity is started on top of it.
			startActivity(i);				
		}
		
		tickCount++;
	}

	protected boolean isRouteDisplayed()
	{
		return false;
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			currentX = event.getX();
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{	
			
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			// A rightward swipe wider than 100 px goes back. For example, down at x=40 and up at
			// x=180 gives 40 < 80. Returning true consumes every event, so the layout keeps
			// receiving the gesture through ACTION_UP.
			if(currentX < event.getX() - 100)
			{
				shouldGoBack = true;
			}
		}
		
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
