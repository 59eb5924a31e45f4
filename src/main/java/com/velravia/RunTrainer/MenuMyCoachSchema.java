/*
 * Shows the training weeks of the chosen coaching scheme as an always-open expandable list: one
 * header per week, one row per training. onStart picks the scheme from the static currentTraining
 * and stores it in the static trainingList and currentScheme fields, which the adapter and
 * onChildClick read. The adapter is attached half a second later, then every group is expanded.
 * Rows slide in from the right with a staggered start that ends after the first row's animation.
 * Tapping a training fills CurrentRun and opens MenuFreeRun.
 */
package com.velravia.RunTrainer;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuMyCoachSchema extends ExpandableListActivity {
	ExpandableListAdapter mAdapter;
	/**
	 * True while list views should get staggered start offsets; set in onStart and cleared when
	 * the animation of week 1's first training ends, so views made later, for example while
	 * scrolling, slide in at once.
	 */
	private boolean booleanInitialDelay;
	
	/**
	 * Selects the scheme in onStart: 0 to 4 map to the five RunXMLData schemes. Any other value
	 * leaves the title text, trainingList and currentScheme as they were before.
	 */
	public static int currentTraining;
	
	/**
	 * Static, so the adapter and onChildClick see whatever scheme the most recent onStart of this
	 * screen selected.
	 */
	public static ArrayList<RunXMLData.Training> trainingList;
	public static RunXMLData.Scheme currentScheme;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menumycoachschema);
	}

	private void updateLogoHeader(){
	    SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
	    ImageView fieldLogo = (ImageView) findViewById(R.id.logoHeader);
	    
		// The preference defaults to true, which keeps the logo from the layout; only a stored
		// false swaps in the male runner image.
		if(!pref.getBoolean("Gender", true)){
			fieldLogo.setImageResource(R.drawable.male_runner_logo);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		updateLogoHeader();

		// Reset on every start so the staggered entry animation plays again each time the screen
		// is shown.
		booleanInitialDelay = true;
		
		TextView fieldTraining = (TextView) findViewById(R.id.freeRunText);
		
		switch(currentTraining){
		case 0:
			fieldTraining.setText(RunXMLData.demo.trainingName);
			trainingList = RunXMLData.demo.trainingList;
			currentScheme = RunXMLData.demo;
			break;
		case 1:
			fieldTraining.setText(RunXMLData.run0to5.trainingName);
			trainingList = RunXMLData.run0to5.trainingList;
			currentScheme = RunXMLData.run0to5;
			break;
		case 2:
			fieldTraining.setText(RunXMLData.run5to10.trainingName);
			trainingList = RunXMLData.run5to10.trainingList;
			currentScheme = RunXMLData.run5to10;
			break;
		case 3:
			fieldTraining.setText(RunXMLData.run10to15.trainingName);
			trainingList = RunXMLData.run10to15.trainingList;
			currentScheme = RunXMLData.run10to15;
			break;
		case 4:
			fieldTraining.setText(RunXMLData.run15to20.trainingName);
			trainingList = RunXMLData.run15to20.trainingList;
			currentScheme = RunXMLData.run15to20;
			break;
		}
		
		// Small delay
		Handler handler = new Handler();
		// postDelayed runs the callback 500 ms later on the main looper, since the Handler is made
		// in onStart; runOnUiThread then runs setAdapter straight away on that thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {					  
                    @Override
                    public void run() {
                    	MenuMyCoachSchema.this.setAdapter();
                    }
                });
			}
		}, 500);
	}
	
	/**
	 * A new adapter is built each time, so it reads the scheme that onStart has just selected.
	 */
	private void setAdapter() {
		mAdapter = new MyExpandableListAdapter();
        setListAdapter(mAdapter);
        registerForContextMenu(getExpandableListView());
        // With the indicator removed and onGroupCollapse re-expanding, week headers act as plain
        // labels.
        this.getExpandableListView().setGroupIndicator(null);
        
     // Expand all initially
     		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
     		    // Group count comes from currentScheme.nrOfWeeks(), so every week of the scheme
     		    // starts open.
     		    this.getExpandableListView().expandGroup(i);
     		}
	}
	
	  /**
	   * Expanding again inside the collapse callback means a tap on a week header leaves it open.
	   */
	  @Override
	    public void onGroupCollapse(int groupPosition) {
	        // do not allow closing of group
	        this.getExpandableListView().expandGroup(groupPosition);
	    }
  
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
			// Trainings sit in one flat list; the count getNrOfTrainingBefore returns for the
			// 1-based week, plus the row position, gives the flat index. This is the same lookup
			// the adapter's getChild uses.
			RunXMLData.Training selectedTraining = currentScheme.trainingList.get(currentScheme.getNrOfTrainingBefore(groupPosition + 1) + childPosition);
		
		CurrentRun.currentTraining = selectedTraining;
		// Builds a label such as "<trainingName> - Week 2 - <schemeName>" from the scheme and the
		// chosen training's week.
		CurrentRun.runType = currentScheme.trainingName + " - Week " + selectedTraining.schemeWeek + " - " + selectedTraining.schemeName;
		CurrentRun.runIsFreeRun = false;
		
		Intent i = new Intent(this, MenuFreeRun.class);
		startActivity(i);		
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
	
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
    	
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Same flat-index lookup as onChildClick, but through the static trainingList, which
            // onStart set to currentScheme.trainingList.
            return trainingList.get(currentScheme.getNrOfTrainingBefore(groupPosition+1) + childPosition);
        }
        
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        
        @Override
        public int getChildrenCount(int groupPosition) {
        	// Weeks are 1-based for the scheme, so group position 0 asks for week 1.
        	return currentScheme.getNrOfTraining(groupPosition+1);
        }
        
        public TextView getGenericView() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 64);

            // Builds a fresh header view on every call; group views are never reused from
            // convertView. The 64 height and the 12 left padding are pixels.
            TextView textView = new TextView(MenuMyCoachSchema.this);
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.WHITE);
            // Set the text starting position
            textView.setPadding(12, 0, 0, 0);
            return textView;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;

            // Inflates only when the list hands over no recycled view; a recycled row keeps its
            // old children, which are all overwritten below.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.cellmycoachschema, null);
            }

            RunXMLData.Training o = (RunXMLData.Training) getChild(groupPosition, childPosition);
            if (o != null) {
            	FrameLayout frame = (FrameLayout) v.findViewById(R.id.cellFrame);
            	
            	// Completion flags live in a per-user preferences file and are keyed by the
            	// training's ID. A missing key counts as not done and gets the incompleted
            	// background.
            	SharedPreferences pref = getSharedPreferences("RunTrainer_Ran_"+UserData.getUserData().userID, MODE_PRIVATE);

            	Log.d("ID", "ID: " + o.getID());
            	
            	if(pref.getBoolean(o.getID(), false)){
            		frame.setBackgroundResource(R.drawable.completed);
            	}else{
            		frame.setBackgroundResource(R.drawable.incompleted);
            	}
            	
                TextView st = (TextView) v.findViewById(R.id.titleText);
                if (st != null){
                    st.setText(o.schemeName);
                }
                
                //tijd
                TextView mt = (TextView) v.findViewById(R.id.tijdText);
                if (mt != null){
                	float time = o.schemeTime;
                    // schemeTime is a float, so it prints with a decimal part, for example 20
                    // gives "(20.0" followed by the minutes string resource.
                    mt.setText("(" + time + getString(R.string.TRAINING_MINS));
                }
            }
            
            // Slides the row 1200 px in from the right over 300 ms, overshooting slightly before
            // it settles.
            TranslateAnimation _tAnim = new TranslateAnimation(1200, 0, 0, 0);
			_tAnim.setInterpolator(new OvershootInterpolator(0.6f));
			_tAnim.setDuration(300);
			
			if(booleanInitialDelay)
			{
				// Offsets step by 50 ms, counting three slots per week. For example, week 2 (group
				// 1), row 3 (child 2) starts after (1*3+2)*50 = 250 ms.
				_tAnim.setStartOffset((groupPosition * 3 + childPosition) * 50);
				
				// Only the very first row carries the listener, so the stagger ends once that row
				// has finished its slide.
				if(groupPosition == 0 && childPosition == 0){					
					_tAnim.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							booleanInitialDelay = false;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationStart(Animation animation) {}							
					});
				}
			}				
			
			v.startAnimation(_tAnim);
            
            return v;
        }

        @Override
        public Object getGroup(int groupPosition) {
        	// Labels are 1-based: group 0 reads "Week 1".
        	return "Week " + (groupPosition+1);
        }

        @Override
        public int getGroupCount() {
            return currentScheme.nrOfWeeks();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {

            TextView textView = getGenericView();
            textView.setText(getGroup(groupPosition).toString());
            
            TranslateAnimation _tAnim = new TranslateAnimation(1200, 0, 0, 0);
			_tAnim.setInterpolator(new OvershootInterpolator(0.6f));
			_tAnim.setDuration(300);
			
			if(booleanInitialDelay)
			{
				// Uses the same three-slots-per-week step as the rows, so group 1's header starts
				// at 150 ms, together with its first row at (1*3+0)*50.
				_tAnim.setStartOffset(groupPosition * 3 * 50);
			}				
			
			textView.startAnimation(_tAnim);
            
            return textView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }
    
}
