/*
 * Holds one run's totals, route points and extra JSON data. It saves and loads them in a
 * preferences file named by the id followed by the number. saveRunObject and the three-argument
 * constructor use the same keys, so a run saved with ("run", 3) is read back by constructing with
 * the same arguments. fixCalories fills in a missing calorie count from distance and the stored
 * weight.
 */
package com.velravia.RunTrainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class RunObject {
	public boolean activeRun = false, syncedRun = false, finishedRun = false, publicSetting = false;
	public int runTime = 0;
	public float runDistance = 0.0f, runSpeed = 0.0f, runCalories = 0.0f;
	public String runType = "";
	public Date runDate = new Date();
	public String runPolyline;
	public ArrayList<Location> runCoordinates = new ArrayList<Location>();
	public String URL;
	public JSONArray jsonProData = null;
	
	/**
	 * Acts only when calories are zero and distance is positive. It multiplies distance divided by
	 * 1000 by the weight; for example, 5000 with weight 70 gives 5 × 70 = 350.
	 */
	public void fixCalories ( Context ctx) {
		if ( runCalories == 0.0f && runDistance > 0.0f )
		{
			SharedPreferences sharedPreferences = ctx.getSharedPreferences("RunTrainer", Context.MODE_PRIVATE);
			int _weight = 70;
			
			try {
				// An empty or non-integer setting such as "70.5" throws and falls back to 70.
				_weight = Integer.parseInt(sharedPreferences.getString("CurrentWeight", "70"));
			} catch ( Exception e) {
				_weight = 70;
			}
			runCalories = (runDistance/1000f) * _weight;
		}
	}
	public RunObject ( ) { }
	
	/**
	 * Normally gives the day, abbreviated month and four-digit year in the default locale.
	 */
	public String DateToString ( ) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
		String s;
		
		try {
			 s = sdf.format(runDate);
		} catch ( Exception e) {
			 // The fallback cuts the locale string at its last colon and skips that colon plus two
			 // digits, removing the seconds: "… 12:34:56 …" becomes "… 12:34 …".
			 String front = runDate.toLocaleString().substring(0, runDate.toLocaleString().lastIndexOf(":"));
			 String back   = runDate.toLocaleString().substring(runDate.toLocaleString().lastIndexOf(":")+3, runDate.toLocaleString().length());
			 
			 s = front+back;
		}
		
		return s;
	}
	
	public RunObject ( Context ctx, int _num, String _id ) {
		// The file name is the id followed by the number, e.g. "run" and 3 open "run3".
		SharedPreferences runData = ctx.getSharedPreferences(_id+_num, Context.MODE_PRIVATE);
		
		activeRun = runData.getBoolean("activeRun", false);
		syncedRun = runData.getBoolean("syncedRun", false);
		finishedRun = runData.getBoolean("finishedRun", false);
		runTime = runData.getInt("runTime", 0);
		runDistance = runData.getFloat("runDistance", 0);
		runSpeed = runData.getFloat("runSpeed", 0);
		runCalories = runData.getFloat("runCalories", 0.0f);
		jsonProData = null;
		// An empty "prodata" means no extra data; invalid JSON is printed and leaves the field
		// null.
		if ( !runData.getString("prodata", "").equalsIgnoreCase(""))
			try {
				jsonProData = new JSONArray(runData.getString("prodata", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		publicSetting = runData.getBoolean("public", false);
		URL = runData.getString("url", "");
		runType = runData.getString("runType", "");
		
		// The stored date comes from Date.toString(), which is always in English
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
		
		try {
			runDate = sdf.parse(runData.getString("runDate", ""));
		} catch (Exception e) { 
			// Any failure, including the empty default, sets the date to the current time.
			Log.d("Exception", "Date exception: " + runData.getString("runDate", ""));
			runDate = new Date();
		}
		
		runCoordinates = new ArrayList<Location>();
		int amount = runData.getInt("coordinateAmount", 0);
		
		for ( int i=0; i < amount; i++) 
		{
			// Only latitude and longitude are restored; the provider is null and no other fields
			// are set.
			Location _loc = new Location((String) null);
			_loc.setLatitude(runData.getFloat("coordinate_" + i + "_lat", 0.0f));
			_loc.setLongitude(runData.getFloat("coordinate_" + i + "_long", 0.0f));
			
			runCoordinates.add(_loc);
		}
	}
	
	public void saveRunObject ( Context ctx, int _num, String _id )
	{
		SharedPreferences runData = ctx.getSharedPreferences(_id+_num, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = runData.edit();
		
		editor.putBoolean("activeRun", activeRun);
		editor.putBoolean("syncedRun", syncedRun);
		editor.putBoolean("finishedRun", finishedRun);
		editor.putInt("runTime", runTime);
		editor.putFloat("runDistance", runDistance);
		editor.putFloat("runSpeed", runSpeed);
		editor.putFloat("runCalories", runCalories);
		editor.putString("runType", runType);
		// Date.toString output is what the constructor parses back with its fixed US pattern.
		editor.putString("runDate", runDate.toString());
		editor.putString("url", URL);
		editor.putBoolean("public", publicSetting);
		
		// Null is stored as "", which the constructor reads back as null.
		if ( jsonProData == null)
			editor.putString("prodata", "");
		else
			editor.putString("prodata", jsonProData.toString());
		
		editor.putInt("coordinateAmount", runCoordinates.size());
		
		for ( int i=0; i < runCoordinates.size(); i++)
		{
			// Coordinates are narrowed to float, about seven significant digits, so restored
			// points can differ slightly from the recorded ones.
			editor.putFloat("coordinate_" + i + "_lat", (float) runCoordinates.get(i).getLatitude());
			editor.putFloat("coordinate_" + i + "_long", (float) runCoordinates.get(i).getLongitude());
		}
 			
		editor.commit();
 	}
}
