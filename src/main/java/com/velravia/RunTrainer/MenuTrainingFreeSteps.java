/*
 * Shows live statistics for the current training run, plus the steps still to come. onStart wires
 * the buttons, fills the list with every step name and calls update() once. onResume starts a
 * Timer that posts update() to the UI thread about every 100 ms, and onPause cancels it. update()
 * either acts on the cancel or finish flag, or redraws time, distance, speed and calories from
 * CurrentRun. It rebuilds the step panel only when CurrentRun.trainingStep differs from the last
 * step shown.
 */
package com.velravia.RunTrainer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MenuTrainingFreeSteps extends ListActivity implements View.OnTouchListener
{
    private TextView timeText;
    private TextView distanceText;
    private TextView speedText;
    private TextView calorieText;
    /**
     * Names shown in the list. At first these are all steps; after each step change they are up to
     * six steps following the current one.
     */
    private ArrayList<String> stepList;
    private StepAdapter stepAdapter;
    private TextView now;
	
	private Timer updateTimer;
	
	/**
	 * Set when leaving through the back arrow or a swipe; update() then cancels the timer instead
	 * of refreshing.
	 */
	private boolean shouldCancelTimer;
    /**
     * Set by the finish dialog; the next update() stops the timer and opens the run log.
     */
    private boolean shouldFinish;
    
    private float currentX;
    /**
     * Step index last drawn by update(). It is static, so all instances share it. Resetting it to
     * -1, which is not a list index, makes the next update redraw the step panel.
     */
    private static int currentStep = -1;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menutrainingfreesteps);
    }
	
	private void updateLogoHeader()
	{
    	SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
    	
    	ImageView logoHeader = (ImageView) findViewById(R.id.logoHeader);
    	if(!pref.getBoolean("Gender", true))
    		logoHeader.setImageResource(R.drawable.male_runner_logo);
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		updateLogoHeader();
		shouldCancelTimer = false;
		shouldFinish = false;
		currentStep = -1;
		
		ImageButton toLeftButton = (ImageButton) findViewById(R.id.toLeftButton);
		
		toLeftButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				shouldCancelTimer = true;
				finish();
				overridePendingTransition(R.anim.lefttoright_in, R.anim.lefttoright_out);
			}
		});
		    
		ImageButton toRightButton = (ImageButton) findViewById(R.id.toRightButton);
		toRightButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(MenuTrainingFreeSteps.this, MenuTrainingFreeGPS.class);
				startActivity(i);
				overridePendingTransition(R.anim.righttoleft_in, R.anim.righttoleft_out);
			}
		});
        
        timeText = (TextView) findViewById(R.id.stepTimeText);
        distanceText = (TextView) findViewById(R.id.stepDistanceText);
        speedText = (TextView) findViewById(R.id.stepSpeedText);
        calorieText = (TextView) findViewById(R.id.stepCalorieText);
        
        now = (TextView) findViewById(R.id.nowText);
        
        RelativeLayout layMain = (RelativeLayout) findViewById(R.id.FrameLayout1);
        layMain.setOnTouchListener(this);
        
        stepList = new ArrayList<String>();
        // The initial list holds all step names. Because currentStep was just reset, the update()
        // call at the end of onStart normally swaps this list for the upcoming-step window.
        for(RunXMLData.Step s : CurrentRun.currentTraining.stepList)
        	stepList.add(s.stepName);
        
        // onStart already runs on the UI thread, so the adapter is set right away rather than
        // queued.
        runOnUiThread(new Runnable()
    	{
			public void run()
			{
				stepAdapter = new StepAdapter(MenuTrainingFreeSteps.this, R.layout.cellstep, stepList);
	        	setListAdapter(stepAdapter);
			}
    	});
        
        final TextView pause = (TextView) findViewById(R.id.pauzeButton);
        pause.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View arg0)
			{
				// The pause state is toggled first and then re-read, so the label and background
				// match CurrentRun's actual state.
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
        
        // Uses the same label choice as the click handler, so an already paused run shows Continue
        // on arrival.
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
        
        TextView finish = (TextView) findViewById(R.id.finishButton);
        finish.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View arg0)
			{
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(MenuTrainingFreeSteps.this);
				alt_bld.setMessage(getString(R.string.RUN_FINISHTEXT))
						.setCancelable(true)
								.setPositiveButton(getString(R.string.RUN_YES),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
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
        // Refreshes once right away, so the fields are filled before the timer's first tick.
        update();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		currentStep = -1;
		
		// A timer is created only when none exists; onPause nulls it, so each resume starts
		// exactly one.
		if(updateTimer == null)
		{
			updateTimer = new Timer();
			updateTimer.schedule(new TimerTask() 
		    {
				public void run()
				{
					// TimerTask runs on a background thread; posting keeps every view change in
					// update() on the UI thread.
					runOnUiThread(new Runnable()
			    	{
						public void run()
						{
							update();
						}
			    	});
				}
		    }, 0, 100);
		}
	}
	
	@Override
    public void onPause()
	{
		super.onPause();

		if(updateTimer != null)
		{
			updateTimer.cancel();
			updateTimer = null;
		}
    }
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean ret = true;
		// The first back press is consumed and ignored, so only the arrow button or a swipe leaves
		// this screen. Repeated back events and other keys reach the default handler.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{			
		}
		else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}
	
	public void update()
	{
		// When the cancel flag is set but the timer is already gone, this check falls through, and
		// the run may still be finished or the fields refreshed.
		if(shouldCancelTimer && updateTimer != null)
		{
			updateTimer.cancel();
			updateTimer = null;
		}
		else if(shouldFinish)
		{
			if(updateTimer != null)
			{
				updateTimer.cancel();
				updateTimer = null;
			}
			// The flag is set before the run log starts; this screen itself is not finished.
			MenuMyLogRun.justFinished = true;
			Intent i = new Intent(MenuTrainingFreeSteps.this, MenuMyLogRun.class);
			startActivity(i);					
		}
		else
		{
			CurrentRun currentRun = CurrentRun.getCurrentRun();
			// runTimer is cut to whole seconds and shown as minutes:seconds with zero-padded
			// seconds. For example, 125.7 gives 2:05 and 671 gives 11:11.
			if((int) currentRun.runTimer % 60 < 10)
				timeText.setText((int) currentRun.runTimer/60 + ":0" + (int) currentRun.runTimer % 60); 
			else
				timeText.setText((int) currentRun.runTimer/60 + ":" + (int) currentRun.runTimer % 60);
			
			SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
			// runDistance is divided by 1000 and, when the stored measure equals the miles string,
			// scaled by 0.621371192 (km to miles). For example, 5000 gives 5.0 or 3.1. The unit
			// label is the stored measure string, which defaults to the km string.
			float distance = currentRun.runDistance / 1000.0F;
			if(pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES)))
				distance *= 0.621371192;
			
			distanceText.setText(String.format("%.1f", distance) + " " + pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_KM)));
			
			if(pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES)))
			{
				// Speed uses the same miles check and factor: 10.0 shows as 6.2 with the mph
				// label, otherwise as 10.0 with the km/h label.
				double runSpeed = currentRun.runSpeed * 0.621371192;
				speedText.setText(String.format("%.1f", runSpeed) + " " + getString(R.string.MEASURE_MPH));
			}
			else
			{
				float runSpeed = currentRun.runSpeed;
				speedText.setText(String.format("%.1f", runSpeed) + " " + getString(R.string.MEASURE_KMH));
			}
			calorieText.setText("" + String.format("%.1f", currentRun.runCalories));
			
			// The step panel is rebuilt only when the run's step index has changed since the last
			// redraw.
			if(currentStep != CurrentRun.trainingStep)
			{
				Log.d("STEP", "Changed to: " + CurrentRun.trainingStep);
				
				// An index at or past the end of the step list means every step is done, so the
				// literal Finished is shown.
				if(CurrentRun.trainingStep < CurrentRun.currentTraining.stepList.size())
					now.setText(CurrentRun.currentTraining.stepList.get(CurrentRun.trainingStep).stepName);
				else
					now.setText("Finished");
				
				stepList = new ArrayList<String>();
				// Takes up to six steps after the current one. For example, with trainingStep 2
				// and five steps, it takes indexes 3 and 4.
				for(int i = CurrentRun.trainingStep + 1; i < CurrentRun.trainingStep + 7 && i < CurrentRun.currentTraining.stepList.size(); i++)
					stepList.add(CurrentRun.currentTraining.stepList.get(i).stepName);
				
				// With no steps left, the next label and the list are hidden instead of showing an
				// empty list.
				if(stepList.size() > 0)
				{
					stepAdapter = new StepAdapter(this, R.layout.cellstep, stepList);					
		        	setListAdapter(stepAdapter);
					getListView().invalidate();
				}
				else
				{
					findViewById(R.id.nextText).setVisibility(View.INVISIBLE);
					getListView().setVisibility(View.INVISIBLE);
				}
				
				currentStep = CurrentRun.trainingStep;
			}
		}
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
			// A leftward swipe wider than 100 px opens the GPS map; for example, down at x=300 and
			// up at x=150. A rightward swipe leaves like the back arrow. Both checks use the same
			// 100 px threshold, so at most one fires.
			if(currentX > event.getX() + 100)
			{
				Intent i = new Intent(MenuTrainingFreeSteps.this, MenuTrainingFreeGPS.class);
				startActivity(i);
				overridePendingTransition(R.anim.righttoleft_in, R.anim.righttoleft_out);
			}
			if(currentX < event.getX() - 100)
			{
				shouldCancelTimer = true;
				finish();
				overridePendingTransition(R.anim.lefttoright_in, R.anim.lefttoright_out);
			}
		}
		
		// Consuming every event keeps the gesture, through ACTION_UP, coming to this listener.
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Draws each upcoming step name in a colour chosen by its row position.
	 */
	private class StepAdapter extends ArrayAdapter<String>
	{    
		private ArrayList<String> items;
	        
		public StepAdapter(Context context, int textViewResourceId, ArrayList<String> items)
	    {
	    	super(context, textViewResourceId, items);
	    	this.items = items;
	    }
	        
	    @Override
		public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	// Reuses the recycled row when one is given and inflates cellstep otherwise.
	    	View v = convertView;
	    	if(v == null)
	    	{
	    		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		v = vi.inflate(R.layout.cellstep, null);
	    	}
	    	String item = items.get(position);
	    	if(item != null)
	    	{
	    		TextView tt = (TextView) v.findViewById(R.id.titleText);
	    		if(tt != null)
	    		{
	    			tt.setText(item);
	    			
	    			// Rows 1 to 5 use WhiteTransparentOne to WhiteTransparentFive in order, while
	    			// row 0 and any later row use plain White. The colours are read from
	    			// CurrentRun.currentContext's resources.
	    			switch(position)
	    			{
	    		    	case 1:
	    					tt.setTextColor(CurrentRun.currentContext.getResources().getColor(R.color.WhiteTransparentOne));
	    		    		break;
	    		    	case 2:
	    					tt.setTextColor(CurrentRun.currentContext.getResources().getColor(R.color.WhiteTransparentTwo));
	    		    		break;
	    		    	case 3:
	    					tt.setTextColor(CurrentRun.currentContext.getResources().getColor(R.color.WhiteTransparentThree));
	    		    		break;
	    		    	case 4:
	    					tt.setTextColor(CurrentRun.currentContext.getResources().getColor(R.color.WhiteTransparentFour));
	    		    		break;
	    		    	case 5:
	    					tt.setTextColor(CurrentRun.currentContext.getResources().getColor(R.color.WhiteTransparentFive));
	    		    		break;
	    		    	default:
	    					tt.setTextColor(CurrentRun.currentContext.getResources().getColor(R.color.White));
	    		    		break;
	    			}
	    		}
	    		tt.invalidate();
	    	}
	    	return v;
	    }
	}
}
