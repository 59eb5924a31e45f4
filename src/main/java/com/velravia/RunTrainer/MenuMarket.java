/*
 * Saves which of four training schemes are marked valid by POSTing them with the stored user id to
 * a REST endpoint on a worker thread. The response is parsed as JSON. A "result" key or no known
 * key dismisses the shared progress dialog and finishes; an "error" key shows a localized error
 * dialog. Static fields carry the flags, dialog and error text between the caller, the worker
 * thread and the UI runnables.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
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
import org.json.JSONException;
import org.json.JSONObject;

public class MenuMarket extends Activity {	
	/**
	 * Only logged when the screen starts.
	 */
	public static String requestID;
	/**
	 * Indices 0 to 3 map to the four training ranges, so the array needs at least four entries.
	 */
	public static boolean[] valid;
	/**
	 * Dismissed and nulled on each handled response, so a second dismiss is skipped.
	 */
	public static ProgressDialog dialog;
	/**
	 * Written on the worker thread and read in the UI runnable; cleared once shown.
	 */
	private static String errorMessage;
	
	public void onStart(){
		super.onStart();
		Log.d("MenuMarket", "just started with requestID: " + requestID);
	}
	
	public void onRestart(){
		super.onRestart();
		Log.d("MenuMarket", "just restarted");		
	}
	
	public void onResume(){
		super.onResume();  
		// A transparent window background lets the previous screen show through behind the
		// dialogs.
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
	}
	
	// Updates schemes purchase in REST
	private void updatePurchaseREST() {
		// Request handling
		SharedPreferences pref = getSharedPreferences("RunTrainer",MODE_PRIVATE);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// Add POST values
		    HttpPost httppost = new HttpPost("http://www.api-host.example/rest/saveScheme.php");
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		    // Sends "0" as the user id when none is stored.
		    nameValuePairs.add(new BasicNameValuePair("userid", pref.getString("CurrentID", "0")));
		    // For example, valid {true,false,true,false} sends training0to5=1, training5to10=0,
		    // training10to15=1 and training15to20=0.
		    nameValuePairs.add(new BasicNameValuePair("training0to5", (valid[0]) ? "1" : "0"));
		    nameValuePairs.add(new BasicNameValuePair("training5to10", (valid[1]) ? "1" : "0"));
		    nameValuePairs.add(new BasicNameValuePair("training10to15", (valid[2]) ? "1" : "0"));
		    nameValuePairs.add(new BasicNameValuePair("training15to20", (valid[3]) ? "1" : "0"));
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    
		    // Response handler
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    // BasicResponseHandler throws for non-2xx statuses; that exception lands in the
		    // ClientProtocolException catch below.
		    String responseBody = httpclient.execute(httppost, responseHandler);
		    Log.d("post", "response = " + responseBody);

		    JSONObject jObj = new JSONObject(responseBody);
		    // Presence of "result" alone means success; its value is not read.
		    if (jObj.has("result")) {
			    // Dismiss ProgressDialog
			    runOnUiThread(new Runnable() { @Override public void run() { 
			    	  if (dialog != null) {dialog.dismiss(); dialog = null;}
			    	  MenuMarket.this.finish();
			    }});
		    } else {
		    	if (jObj.has("error")) {
		    		// The raw server text is kept first, so it is still shown if the lookup below
		    		// fails.
		    		errorMessage = jObj.getString("error");
		    		// Look up error code
		    		try {
		    			errorMessage = getResources().getString(RunTrainerActivity.getErrorCode(jObj.getString("error")));
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		if (errorMessage != null) {
		    			runOnUiThread(new Runnable() { @Override public void run() { 
		    				if (dialog != null) {dialog.dismiss(); dialog = null;}
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(MenuMarket.this);
			    			alt_bld.setMessage(errorMessage).setCancelable(false)
			    			   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    			   public void onClick(DialogInterface dialog, int id) {
			    			   dialog.cancel();
			    			   }});
			    			AlertDialog alert = alt_bld.create();
			    			// Title for AlertDialog
			    			alert.setTitle(R.string.error_msg);
			    			// Icon for AlertDialog
			    			alert.setIcon(R.drawable.icon);
			    			alert.show();
			    			// Cleared after showing so the next attempt starts empty.
			    			errorMessage = null;
			    		}});
		    		}
		    	} else {if (dialog != null) {dialog.dismiss(); dialog = null;} MenuMarket.this.finish();}
		    }
		} catch (ClientProtocolException e) { Log.d("Exception", "Client Protocol exception, e: " + e.getLocalizedMessage()); } catch (IOException e) { Log.d("Exception", "IO exception");
		} catch (JSONException e) {e.printStackTrace();}
	}
	  
	private void updatePurchase() {
		errorMessage = null;
		// Resets the error text, then runs the blocking HTTP call on a new thread, because Android
		// rejects network access on the main thread.
		new Thread(new Runnable() {	public void run() { updatePurchaseREST(); }}).start();		
	}  
}
