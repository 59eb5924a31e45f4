/*
 * Lists the user's runs with totals for distance, time and average speed, and counts those totals
 * up on screen. onStart takes the stored runs that are active and not yet synced. For a signed-in
 * user it also fetches the user's sessions from a server on a background thread and adds them
 * before the list is shown. All totals go through updateAllData, which then starts countData to
 * raise the figures from 0 % to 100 % in 1 % steps. A long press deletes a run, a tap opens it in
 * MenuMyLogRun, and a leftward swipe on the main layout closes the screen.
 */
package com.velravia.RunTrainer;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuMyLog extends ListActivity implements View.OnTouchListener {
	private LogAdapter runlist;
    private ArrayList<RunObject> _list;
    private ProgressDialog dialog;
    /**
     * Sum of runTime over the shown runs, treated as seconds by the time formatting.
     */
    private int totalTime;
    /**
     * Sum of runDistance over the shown runs, in the unit that is divided by 1000 to give
     * kilometres.
     */
    private float totalDistance;
    /**
     * Average speed worked out in updateAllData, already in mph or km/h to match the distance
     * setting; countData only scales it.
     */
    private float totalSpeed;
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menumylog);
    }
    
    private void loadList(){
    	_list.clear();
    	
    	for(int i = 0; i < UserData.getUserData().runObjects.size(); i++){
    		// Keeps only runs that are active and not yet synced; synced runs appear only through
    		// loadOnlineData.
    		if(UserData.getUserData().runObjects.get(i).activeRun && !UserData.getUserData().runObjects.get(i).syncedRun)
    			_list.add(UserData.getUserData().runObjects.get(i));
    	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list itself gets the delete entry; the header title is the run type of the
        // pressed row.
        if (v == getListView()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(_list.get(info.position).runType);
            menu.add(0, 0, 0, getString(R.string.LOG_DELETE));
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	// _list is a filtered subset, so remove the run itself rather than by index
    	UserData.getUserData().runObjects.remove(_list.get(info.position));
    	
    	 // The user data is saved under the current user ID, which defaults to "0" when none is
    	 // stored.
    	 SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);

    	UserData.getUserData().saveUserData(this, pref.getString("CurrentID", "0"));
    	
    	// Removed by index only after the object lookup above, since that lookup reads _list at
    	// this same position.
    	_list.remove(info.position);
    	
    	// The adapter wraps _list itself, so the row disappears once the view is invalidated.
    	runlist.notifyDataSetInvalidated();
    	
    	UserData.getUserData().updateUserData();
    	updateAllData();
        return true;
    }
    
    private void updateLogoHeader(){
	    SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
	    ImageView fieldLogo = (ImageView) findViewById(R.id.logoHeader);
	    
		if(!pref.getBoolean("Gender", true)){
			fieldLogo.setImageResource(R.drawable.male_runner_logo);
		}
	}
    
    /**
     * Draws the totals at _increment percent of their full value and then schedules itself with
     * one percent more every 10 ms until 100. That makes 101 steps, so the count-up takes at least
     * about one second.
     */
    private void countData(int _increment){
    	// Worked example with totalTime 3725 s: at 50 % incTime is 1862, which gives seconds 02
    	// and minutes 31, under an hour, so "31:02". At 100 % it gives seconds 05, minutes 62 % 60
    	// = 02 and hours 1, so "1:02:05".
    	int incTime = (int)(totalTime*(_increment/100f));
    	float incDist = totalDistance*(_increment/100f);
    	float incSpeed = totalSpeed*(_increment/100f);
 	   	String hours = "";
		String minutes;
 	   	String seconds;
 	   	if((incTime%60) < 10)
 	   		seconds = "0" + (incTime%60);
 	   	else
 	   		seconds = (incTime%60)+"";
 	   	
 	   	// Hours appear only from 60 minutes on; below that the text is minutes:seconds with
 	   	// two-digit minutes.
 	   	if((incTime/60) >= 60){
 	   		if(((incTime/60)%60) < 10)
 	   			minutes = "0" + ((incTime/60)%60) + ":";
 	   		else
 	   			minutes = ((incTime/60)%60) + ":";
 	   		hours = ((incTime/3600)) + ":";
 	   	}else{
 	   		if(((incTime/60)%60) < 10)
 	   			minutes = "0" + ((incTime/60)%60) + ":";
 	   		else
 	   			minutes = ((incTime/60)%60) + ":";
 	   	}
 	   	
 	   	SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
 	   	
 	   	// Distance is turned into kilometres here and into miles below when that unit is chosen.
 	   	float distance = incDist/1000f;
 	   	String tempDist = "";
 	   	if(pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES)))
		{
		    distance = (float) (distance * 0.621371192);
		    tempDist = (String.format("%.2f",distance) + " " + pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_MILES)));
		}
 	   	
 	   	// An empty tempDist means the miles branch did not run, so the kilometre value is labelled
 	   	// with the stored unit, or the kilometre string when none is stored.
 	   	if(tempDist.equalsIgnoreCase(""))
 	   		tempDist = (String.format("%.2f",distance) + " " + pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_KM)));
		
		final String stringDist = tempDist;
 	   	
 	   	String tempSpeed;
 	   	if(pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES)))
		{
 	   		tempSpeed = (String.format("%.1f",incSpeed) + " " + getString(R.string.MEASURE_MPH));
		}
	    else
 	   		tempSpeed = (String.format("%.1f",incSpeed) + " " + getString(R.string.MEASURE_KMH));
	    
	    // No time gives no speed: the dash that updateAllData shows stays
	    final String stringSpeed = totalTime == 0 ? "-" : tempSpeed;
	    
	   	final String stringTime = hours + minutes + seconds;
	   	
	   	final int increment = _increment;
	   	
	   	 runOnUiThread(new Runnable() {					  
             @Override
             public void run() {
     		   	
     			 TextView afstand = (TextView) findViewById(R.id.afstandText);
     			 TextView snelheid = (TextView) findViewById(R.id.snelheidText);
     			 TextView tijd = (TextView) findViewById(R.id.tijdText);
     			 
     			 afstand.setText(stringDist);
     			 snelheid.setText(stringSpeed);      			           	      		 
     			 tijd.setText(stringTime);     	
     			 
     			 // The handler is made inside the UI runnable, so each later step runs on the main
     			 // thread as well.
     			 if(increment < 100)
     				 new Handler().postDelayed(new Runnable() {
	
     					@Override
     					public void run() {
     						countData(increment+1);
     					}
     					
     				 }, 10);
             }
		  });
    }
    
    /**
     * Sums the runs now in _list, writes the final totals at once, and then replays them from zero
     * through countData.
     */
    private void updateAllData(){
    	TextView afstand = (TextView) findViewById(R.id.afstandText);
		TextView snelheid = (TextView) findViewById(R.id.snelheidText);
		TextView tijd = (TextView) findViewById(R.id.tijdText);
		
		// totalSpeed is not reset here; with no time it keeps its old value, but the dash covers
		// it.
		totalTime = 0;
		totalDistance = 0;
		
		for(int i = 0; i < _list.size(); i++){
			RunObject _obj = _list.get(i);
			
			totalTime += _obj.runTime;
			totalDistance += _obj.runDistance;
		}
		
		String hours = "";
		String minutes;
		String seconds;
		
		if((totalTime%60) < 10)
			seconds = "0" + (totalTime%60);
		else
			seconds = (totalTime%60)+"";
		
		if((totalTime/60) >= 60){
			if(((totalTime/60)%60) < 10)
				minutes = "0" + ((totalTime/60)%60) + ":";
			else
				minutes = ((totalTime/60)%60) + ":";
			hours = ((totalTime/3600)) + ":";
		}else{
			if(((totalTime/60)%60) < 10)
				minutes = "0" + ((totalTime/60)%60) + ":";
			else
				minutes = ((totalTime/60)%60) + ":";
		}
		
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		
		float distance = totalDistance/1000f;
		if(pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES)))
		    distance = (float) (distance * 0.621371192);
		
		afstand.setText(String.format("%.2f",distance) + " " + pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_KM)));
		
		if(totalTime == 0)
			snelheid.setText("-");
		else{
			// Metres per second times 3.6. For example, 5000 m in 1800 s gives a distance of 5 and
			// 1000*5/1800*3.6 = 10.0 km/h. In miles mode distance is already in miles, so the same
			// formula yields mph.
			totalSpeed = ((1000f * distance) / (totalTime)) * 3.6f;
			if(pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES)))
				snelheid.setText(String.format("%.1f",totalSpeed) + " " + getString(R.string.MEASURE_MPH));
			else
				snelheid.setText(String.format("%.1f",totalSpeed) + " " + getString(R.string.MEASURE_KMH));
		}
						
		tijd.setText(hours + minutes + seconds);
		
		// Starting from 0 overwrites the final figures just written and counts back up to them.
		countData(0);
    }
    
    /**
     * Runs on a worker thread started in onStart; network and JSON work happen here, and all view
     * changes are handed to the UI thread in finally.
     */
    private void loadOnlineData(){
    	SharedPreferences settings = getSharedPreferences("RunTrainer", MODE_PRIVATE);
    	
    	HttpClient httpclient = new DefaultHttpClient();
    	// A restart of the screen gives _list a new list; this load keeps filling the one it began with
    	final ArrayList<RunObject> list = _list;
	    // Create a new HttpPost and include the parameter.
	    try {
	      HttpPost httppost = new HttpPost("https://www.sessions-api.example/rest/getSessions.php");
	      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	      // The server is asked for sessions of the stored CurrentID, sent as a form-encoded
	      // "userid" field; a missing ID sends "0".
	      nameValuePairs.add(new BasicNameValuePair("userid",settings.getString("CurrentID", "0")));
	      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	      ResponseHandler<String> responseHandler = new BasicResponseHandler();
	      String responseBody = httpclient.execute(httppost, responseHandler);
	      
	      Log.d("post", "response = " + responseBody);

	      JSONObject jObj;
	      // The body must be a JSON array of session objects. Any JSONException stops the loop,
	      // but sessions already added stay in the list.
	      JSONArray jArr = new JSONArray(responseBody);
	        
	      for(int i = 0; i < jArr.length(); i++){
	    	  jObj = jArr.getJSONObject(i);
	    	  
	    	  RunObject _run = new RunObject();
		  		
		  		_run.runPolyline = jObj.getString("polyline");
		  		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		  		try {
		  			// Dates use yyyy-MM-dd; a date that fails to parse leaves runDate unset while
		  			// the session is still added.
		  			if(jObj.getString("date") != null){
		  				_run.runDate = sdf.parse(jObj.getString("date"));
		  			}
		  		} catch (ParseException e) {
		  			e.printStackTrace();
		  		}
		  		_run.runTime = jObj.getInt("runtime");
		  		_run.runDistance = (float)jObj.getDouble("distance");
		  		_run.runCalories = jObj.getInt("calories");
		  		// Float division of distance by the integer runtime, then times 3.6. A runtime of
		  		// 0 gives Infinity, or NaN when the distance is also 0, rather than an exception.
		  		_run.runSpeed = _run.runDistance / _run.runTime;
		  		_run.runSpeed = (float) (_run.runSpeed * 3.6);
		  		_run.runType = jObj.getString("sessiontype");
		  		_run.syncedRun = true;
		  		_run.URL = jObj.getString("urlid");
		  		
		  		// prodata is optional; when present it holds a JSON array encoded as a string and
		  		// is parsed a second time.
		  		if(!jObj.isNull("prodata")) {
		  			_run.jsonProData = new JSONArray(jObj.getString("prodata"));
		  			
		  			Log.d("DEBUG", "Prodata: " + jObj.getString("prodata"));
		  		}
			    
		    	// Fetched sessions are appended after the local unsynced runs that loadList
		    	// already placed in the list.
		    	list.add(_run);
	      }
	    	    
	    } catch (ClientProtocolException e) {
	    	Log.d("Exception", "Client Protocol exception, e: " + e.getLocalizedMessage());
	    } catch (IOException e) {
	    	Log.d("Exception", "IO exception");
	    } catch (JSONException e) {
			e.printStackTrace();
		} finally {
	      // The finally block always shows the list. A dialog, if one is open, is closed and
	      // nulled so a later onStart can open a new one.
	      httpclient.getConnectionManager().shutdown();
	      // Also after a failed load: the list then shows the runs that are kept on the phone
	      runOnUiThread(new Runnable() {					  
	             @Override
	             public void run() {
	               	 if(dialog != null)
	        	    		{
	        	        		 dialog.dismiss();
	        	        		 dialog = null;
	        	    		}
	   	        	 
	   	        	 // The list this load began with becomes _list again before a new adapter is
	   	        	 // built around it.
	   	        	 _list = list;
	   	        	 runlist = new LogAdapter(MenuMyLog.this, R.layout.cellmylog, _list);
	   	             setListAdapter(runlist);
	   	             registerForContextMenu(getListView());
	   	             updateAllData();
	             }
			  });
		}
    }
	
	@Override
	public void onStart() {
		super.onStart();
		updateLogoHeader();
		
		// Refreshes the shared UserData for the stored user, default "0", before loadList reads
		// its runObjects.
		UserData.getUserData(this, getSharedPreferences("RunTrainer", MODE_PRIVATE).getString("CurrentID", "0")).updateUserData();

		_list = new ArrayList<RunObject>();
		loadList();
		
		RelativeLayout layMain = (RelativeLayout)findViewById(R.id.FrameLayout1);
		layMain.setOnTouchListener(this);
		
		// Anonymous users see only local runs, shown at once. Others wait for loadOnlineData,
		// which builds the adapter itself.
		if(UserData.isAnonymous)
		{
			// Load list en set arrayadapter
			runlist = new LogAdapter(this, R.layout.cellmylog, _list);
			setListAdapter(runlist);
			registerForContextMenu(getListView());
			updateAllData();
		}else{
			// Only one progress dialog is opened; if one is still showing from an earlier start,
			// no second one is stacked.
			if(dialog == null)
				dialog = ProgressDialog.show(this, "", "Loading...", true);
			new Thread(new Runnable() {
				public void run() {
					loadOnlineData();
				}
			}).start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Hands the run to MenuMyLogRun through a static field before starting it.
    	MenuMyLogRun.currentObject = _list.get(position);
    	
    	Intent i = new Intent(this, MenuMyLogRun.class);
		startActivity(i);
    }

    private class LogAdapter extends ArrayAdapter<RunObject> {

		    private ArrayList<RunObject> items;
		    private boolean includeDelay;
		    
		    public LogAdapter(Context context, int textViewResourceId, ArrayList<RunObject> items) {
		            super(context, textViewResourceId, items);
		            // Holds the same list object that was passed to ArrayAdapter, so removals from
		            // _list show up here too.
		            this.items = items;
		            includeDelay = true;
		    }
		    
		    @SuppressLint("InflateParams")
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		            View v = convertView;
		            if (v == null) {
		                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                v = vi.inflate(R.layout.cellmylog, null);
		            }
		            
		            RunObject o = items.get(position);
		            if (o != null) {
		            	
		            	 FrameLayout frame = (FrameLayout) v.findViewById(R.id.cellFrame);
		            	 
		            	 // Synced runs and runs kept only on the phone get different backgrounds.
		            	 if(o.syncedRun){
		            		 frame.setBackgroundResource(R.drawable.free_synced);
		            	 }else{
		            		 frame.setBackgroundResource(R.drawable.free_unsynced);
		            	 }
		            	 
		                    TextView tt = (TextView) v.findViewById(R.id.titleText);
		                    if (tt != null){
		                          tt.setText(o.DateToString());                            }
		                    
		                    TextView st = (TextView) v.findViewById(R.id.subText);
		                    if (st != null){
		                          st.setText(o.runType);                            }
		            }
		            
		            Log.d("DEBUG", "Position = " + position);
		            
		            // Slides the row 1800 px up from below over 500 ms, with a slight overshoot.
		            TranslateAnimation _tAnim = new TranslateAnimation(0, 0, 1800, 0);
					_tAnim.setInterpolator(new OvershootInterpolator(0.6f));
					_tAnim.setDuration(500);
					
					if(includeDelay)
					{
						// Rows start 50 ms apart by position, for example the fourth row (position
						// 3) after 150 ms, until the first row finishes.
						_tAnim.setStartOffset(position * 50);
						
						// The listener sits on position 0 only, so the stagger ends once the first
						// row has landed; views made later animate without delay.
						if(position == 0){					
							_tAnim.setAnimationListener(new Animation.AnimationListener(){
								@Override
								public void onAnimationEnd(Animation animation) {
									includeDelay = false;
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
    }
    
    /**
     * X position of the last touch-down on the main layout, compared with the lift position to
     * detect a swipe.
     */
    private float currentX;
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
			currentX = event.getX();
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        	
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        	// Closes the screen only for a leftward move of more than 100 px. For example, down at
        	// 400 and up at 250 passes, since 400 > 350.
        	if(currentX > event.getX() + 100){
				finish();
			}
        }
		// Returning true takes the whole gesture, so move and up events keep reaching this
		// listener after the down.
		return true;
	}
}
