/*
 * Shows the user's achievements as four horizontal rows of image cells: training, time, distance
 * and social. Each time the screen starts, it reads the row sizes and the cached achievement list
 * from the "RunTrainer" preferences and builds the rows. It then fetches a fresh list from the
 * server on a worker thread, caches it and rebuilds the rows on the UI thread. Tapping an unlocked
 * cell passes that cell's index and the parsed list through static fields of
 * MenuAchievementsDetail, then opens that screen.
 */
package com.velravia.RunTrainer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velravia.library.BetterActivity;

import java.io.IOException;
import java.io.InputStream;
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

public class MenuAchievements extends BetterActivity{

	/**
	 * Number of cells drawn in each row. loadCounts sets them, and updateUI reads them, so
	 * loadCounts must run first.
	 */
	private	int	countTraining;
	private int	countTime;
	private int	countDistance;
	private	int	countSocial;

	/**
	 * Resets each row to 5 cells, then overrides from the JSON array stored under "achiCount".
	 * Only the first object in that array is read, and any key it lacks keeps 5. For example,
	 * [{"time":8}] gives training 5, time 8, distance 5, social 5.
	 */
	private void loadCounts(){
		countTraining = 5;
		countTime = 5;
		countDistance = 5;
		countSocial = 5;
		
		SharedPreferences pref	= getSharedPreferences("RunTrainer", MODE_PRIVATE);
		
		if (pref.contains("achiCount")){
			try {
				JSONArray	_array	= new JSONArray(pref.getString("achiCount", "[]"));
				// An empty array keeps all four defaults.
				if (_array.length() > 0){
					JSONObject	_obj	= _array.getJSONObject(0);
					if (_obj.has("training"))
						countTraining	= _obj.getInt("training");
					if (_obj.has("time"))
						countTime	= _obj.getInt("time");
					if (_obj.has("distance"))
						countDistance	= _obj.getInt("distance");
					if (_obj.has("social"))
						countSocial	= _obj.getInt("social");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only inflates the layout; the rows are filled in onStart so they refresh on every return to
	 * this screen.
	 */
	public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.menuachievements);
    }    

    private void updateLogoHeader(){
    	SharedPreferences	pref	= getSharedPreferences("RunTrainer", MODE_PRIVATE);
    	ImageView			logoHeader	= (ImageView)findViewById(R.id.logoHeader);
    	// The header is changed only when "Gender" is stored as false; when the key is missing or
    	// true, the layout's own image stays.
    	if (!pref.getBoolean("Gender", true))
    		logoHeader.setImageResource(R.drawable.male_runner_logo);
    }
    
    @SuppressLint("InflateParams")
	private	void	updateUI(){
    	
    	LinearLayout scrollLayoutTraining	= (LinearLayout)findViewById(R.id.scrollLayoutTraining);
    	// updateUI runs on every onStart and again after each server refresh; without clearing,
    	// cells would pile up on each call.
    	scrollLayoutTraining.removeAllViews();
    	// Running index over matched cells in all rows, in display order. It is used as each
    	// cell's tag. For example, training positions 1 and 3 unlocked plus time position 2 give
    	// tags "0", "1", "2".
    	int	count							= 0;
        
    	SharedPreferences	pref		= getSharedPreferences("RunTrainer", MODE_PRIVATE);

		try {
	    	final JSONArray	_achiArray	= new JSONArray(pref.getString("achievements", "[]"));
			for (int i = 0; i < countTraining; i++){
		        View cell = getLayoutInflater().inflate(R.layout.cellachievement, null);
		        ImageView	imageCell		= (ImageView)cell.findViewById(R.id.achievementImage);
		        scrollLayoutTraining.addView(cell);
		        for (int j = 0; j < _achiArray.length(); j++){
		        	JSONObject	_obj	= _achiArray.getJSONObject(j);
		        	// Positions are 1-based, so loop index i matches position i+1; the break keeps
		        	// the first entry that matches.
		        	if ((_obj.getString("slug").contains("training")) && (_obj.getInt("position") == (i + 1))){
		        		//prepare Image Cell
		        		imageCell.setTag("" + count);
		        		imageCell.setImageBitmap(getBitmapFromAsset(_obj.getString("slug") + ".png"));
		        		imageCell.setOnClickListener(new View.OnClickListener() {
		        			
		        			public void onClick(View arg0) {
		        		    	// The tag holds the cell's index among unlocked cells. It is set
		        		    	// as the start index before the detail screen opens, together with
		        		    	// the array parsed in this call.
		        		    	MenuAchievementsDetail.achievementStart		= Integer.parseInt((String)arg0.getTag());
		        		    	MenuAchievementsDetail.achievementArray		= _achiArray;
		        		    	MenuAchievementsDetail.achievementFromSync	= false;
		        				Intent i = new Intent(MenuAchievements.this, MenuAchievementsDetail.class);
		        				startActivity(i);
		        				
		        				
		        			}
		                	
		    	    	 });
		        		// Only matched cells advance the index, so placeholders get no tag and no
		        		// click handler.
		        		count++;
		        		break;
		        	}
		        }
			}
	        // Time row, built the same way, but each cell first shows the inactive medal until a
	        // matching entry replaces it.
	        LinearLayout scrollLayoutTime	= (LinearLayout)findViewById(R.id.scrollLayoutTime);
	        scrollLayoutTime.removeAllViews();
			for (int i = 0; i < countTime; i++){
		        View cell = getLayoutInflater().inflate(R.layout.cellachievement, null);
		        ImageView	imageCell		= (ImageView)cell.findViewById(R.id.achievementImage);
		        scrollLayoutTime.addView(cell);
		        imageCell.setImageResource(R.drawable.achievement_medal_inactive);
		        for (int j = 0; j < _achiArray.length(); j++){
		        	JSONObject	_obj	= _achiArray.getJSONObject(j);
		        	if ((_obj.getString("slug").contains("time")) && (_obj.getInt("position") == (i + 1))){
		        		//prepare Image Cell
		        		imageCell.setTag("" + count);
		        		imageCell.setImageBitmap(getBitmapFromAsset(_obj.getString("slug") + ".png"));
		        		imageCell.setOnClickListener(new View.OnClickListener() {
		        			
		        			public void onClick(View arg0) {
		        		    	MenuAchievementsDetail.achievementStart		= Integer.parseInt((String)arg0.getTag());
		        		    	MenuAchievementsDetail.achievementArray		= _achiArray;
		        		    	MenuAchievementsDetail.achievementFromSync	= false;
		        				Intent i = new Intent(MenuAchievements.this, MenuAchievementsDetail.class);
		        				startActivity(i);
		        				
		        				
		        			}
		                	
		    	    	 });
		        		count++;
		        		break;
		        	}
		        }
			}
	        // Distance row, same pattern, with the inactive ribbon as placeholder.
	        LinearLayout scrollLayoutDistance	= (LinearLayout)findViewById(R.id.scrollLayoutDistance);
	        scrollLayoutDistance.removeAllViews();
			for (int i = 0; i < countDistance; i++){
		        View cell = getLayoutInflater().inflate(R.layout.cellachievement, null);
		        ImageView	imageCell		= (ImageView)cell.findViewById(R.id.achievementImage);
		        scrollLayoutDistance.addView(cell);
		        imageCell.setImageResource(R.drawable.achievement_ribbon_inactive);
		        for (int j = 0; j < _achiArray.length(); j++){
		        	JSONObject	_obj	= _achiArray.getJSONObject(j);
		        	if ((_obj.getString("slug").contains("distance")) && (_obj.getInt("position") == (i + 1))){
		        		//prepare Image Cell
		        		imageCell.setTag("" + count);
		        		imageCell.setImageBitmap(getBitmapFromAsset(_obj.getString("slug") + ".png"));
		        		imageCell.setOnClickListener(new View.OnClickListener() {
		        			
		        			public void onClick(View arg0) {
		        		    	MenuAchievementsDetail.achievementStart		= Integer.parseInt((String)arg0.getTag());
		        		    	MenuAchievementsDetail.achievementArray		= _achiArray;
		        		    	MenuAchievementsDetail.achievementFromSync	= false;
		        				Intent i = new Intent(MenuAchievements.this, MenuAchievementsDetail.class);
		        				startActivity(i);
		        				
		        				
		        			}
		                	
		    	    	 });
		        		count++;
		        		break;
		        	}
		        }
			}
	        // Social row, same pattern, also with the inactive ribbon placeholder.
	        LinearLayout scrollLayoutSocial	= (LinearLayout)findViewById(R.id.scrollLayoutSocial);
	        scrollLayoutSocial.removeAllViews();
			for (int i = 0; i < countSocial; i++){
		        View cell = getLayoutInflater().inflate(R.layout.cellachievement, null);
		        ImageView	imageCell		= (ImageView)cell.findViewById(R.id.achievementImage);
		        scrollLayoutSocial.addView(cell);
		        imageCell.setImageResource(R.drawable.achievement_ribbon_inactive);
		        for (int j = 0; j < _achiArray.length(); j++){
		        	JSONObject	_obj	= _achiArray.getJSONObject(j);
		        	if ((_obj.getString("slug").contains("social")) && (_obj.getInt("position") == (i + 1))){
		        		//prepare Image Cell
		        		imageCell.setTag("" + count);
		        		imageCell.setImageBitmap(getBitmapFromAsset(_obj.getString("slug") + ".png"));
		        		imageCell.setOnClickListener(new View.OnClickListener() {
		        			
		        			public void onClick(View arg0) {
		        		    	MenuAchievementsDetail.achievementStart		= Integer.parseInt((String)arg0.getTag());
		        		    	MenuAchievementsDetail.achievementArray		= _achiArray;
		        		    	MenuAchievementsDetail.achievementFromSync	= false;
		        				Intent i = new Intent(MenuAchievements.this, MenuAchievementsDetail.class);
		        				startActivity(i);
		        				
		        				
		        			}
		                	
		    	    	 });
		        		count++;
		        		break;
		        	}
		        }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
    	
    	
    }

    public void onStart(){
    	super.onStart();
        updateLogoHeader();
        // Refreshes the stored data of the user whose ID is saved as "CurrentID", with "0" when
        // none is saved.
        UserData.getUserData(this, getSharedPreferences("RunTrainer", MODE_PRIVATE).getString("CurrentID", "0")).updateUserData();
        // The counts must be loaded before updateUI, because the row loops read them.
        loadCounts();
    	updateUI();
    	
		// refresh the achievements from the server off the UI thread
		Thread t	= new Thread (new Runnable() {
			
			public void run() {
				loadAchievements();
			}
		});
		t.start();
    	
    }
    
	/**
	 * Runs on the worker thread started in onStart. It posts the current user ID as the form field
	 * "userid" and expects a JSON array in reply. A non-empty reply is cached under
	 * "achievements", and the rows are then redrawn on the UI thread.
	 */
	private	void loadAchievements(){
		SharedPreferences pref		= getSharedPreferences("RunTrainer", MODE_PRIVATE);

		HttpClient httpclient 	= 	new DefaultHttpClient();
		JSONArray	jArr		=	null;
		try {
		    HttpPost httppost = new HttpPost("https://www.trackapp.example/rest/getUserAchievements.php");
		    
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("userid", pref.getString("CurrentID", "0")));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            // BasicResponseHandler returns the response body as a string and throws for
            // non-success status codes, which are caught below.
            String response = httpclient.execute(httppost, responseHandler);
	        Log.d("post" , "response = " + response);
	        
	        jArr	=	new JSONArray(response);

	        // An empty array leaves the cached list and the current rows untouched.
	        if (jArr.length() > 0){
	        	SharedPreferences.Editor	_edit		= pref.edit();
	        	_edit.putString("achievements", response);
	        	// commit writes synchronously, so updateUI, queued just after, reads the new list
	        	// from preferences.
	        	_edit.commit();
	        	
	    		// View changes must happen on the UI thread, not on this worker thread.
	    		runOnUiThread(new Runnable() {
						
						public void run() {
							updateUI();
						}
					});	        	
	        			    
		
	        }
		} catch (ClientProtocolException e) {
		    Log.d("Exception", "Client Protocol exception, e: "+e.getLocalizedMessage());
		} catch (IOException e) {
		    Log.d("Exception", "IO exception");
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Releases the client's connections on every path, including after exceptions.
			httpclient.getConnectionManager().shutdown();
		}
	}
    
	/**
	 * Decodes a bitmap from a file in the app's assets. If the asset can't be opened, the stream
	 * stays null and is still handed to decodeStream, and the close step is skipped.
	 */
	private Bitmap getBitmapFromAsset(String strName)
	{
	    AssetManager assetManager = getAssets();

	    InputStream istr= null;
		try {
			istr = assetManager.open(strName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    Bitmap bitmap = BitmapFactory.decodeStream(istr);
	    try {
			if (istr != null) istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	    return bitmap;
	}
    
	/**
	 * Passes every key event to the base class unchanged.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		return super.onKeyDown(keyCode, event);

	}
}
