/*
 * Registers a new account: onStart wires three input fields and a button whose click shows a
 * progress dialog and starts a worker thread that runs pressedRegister, which starts a second
 * thread for pressedRegisterREST. That method posts the name, the MD5 hex of the password and the
 * email as a form, then parses the JSON reply. A reply with "userid" stores the credentials in the
 * "RunTrainer" preferences and opens RunTrainerActivity in a fresh task; a reply with "error" maps
 * its code to a string resource shown in an alert. The shared dialog field is dismissed and nulled
 * on the UI thread by whichever outcome runs.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

public class MenuRegister extends Activity {
	/**
	 * Set by the register click; every outcome path dismisses it on the UI thread and nulls it, so
	 * a later path skips the dismiss.
	 */
	private ProgressDialog dialog;
	private EditText editName;
	private EditText editEmail;
	private EditText editPassword;
	/**
	 * Cleared after a successful registration; pressedRegister shows it in an alert whenever it is
	 * non-null.
	 */
	private String errorMessage;
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset; null or
	 * empty input returns "" and a missing algorithm returns null, otherwise the result is always
	 * 32 characters.
	 */
	private String MD5(String pass){
		if(pass==null){
			return "";
		}
		if(pass.equalsIgnoreCase("")){
			return "";
		}
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		md5.reset();
		md5.update(pass.getBytes());
		byte[] bytes = md5.digest();
		int len = bytes.length;
		// Each digest byte becomes two hex characters, so 16 bytes need 32 chars.
		StringBuilder sb = new StringBuilder(len << 1);
		for (int i = 0; i < len; i++) {
		// Masking before shifting keeps only bits 4 to 7 of the sign-extended byte; byte 0xA3
		// gives 0xA0 >> 4 = 10 -> 'a', then 0x03 -> '3', appending "a3".
		sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
		sb.append(Character.forDigit(bytes[i] & 0x0f, 16));
		}
		return sb.toString();
	}
	/**
	 * Writes the typed name and password and the JSON "id" to the "RunTrainer" preferences, then
	 * loads that user's UserData, sets its screenName and saves it under the same id.
	 */
	public void saveUserInfo(JSONObject info){
		
		SharedPreferences pref = getSharedPreferences("RunTrainer",MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		
		try {
			editor.putString("Username",editName.getText().toString());
			editor.putString("Password",editPassword.getText().toString());
			editor.putString("CurrentID",info.getString("id"));
			// If info has no "id", getString throws before this commit, so none of the three
			// values is written and the reads below see the previously stored ones.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//now we know who logged in, so we can set up the userdata class
		//load this SharePreferences file
		SharedPreferences spf = getSharedPreferences("RunTrainer_" + pref.getString("CurrentID","0"),MODE_PRIVATE);
		//and get the UserData from the disk 
		UserData data = UserData.getUserData(getApplicationContext(),pref.getString("CurrentID",""));
		
		// A screenName already stored in the per-user file "RunTrainer_<id>" wins; otherwise the
		// typed Username is used, and "Anonymous" only when no Username is stored.
		if(spf.contains("screenName")){
			data.screenName= spf.getString("screenName",pref.getString("Username", "Anonymous"));
		} else {
			data.screenName= pref.getString("Username", "Anonymous");
		}
		
		data.saveUserData(getApplicationContext(),pref.getString("CurrentID","0"));
		
		
	}
	    /**
	     * Resolves a string resource by its name in this package; getIdentifier returns 0 for an
	     * unknown name, and getString then throws Resources.NotFoundException, which reaches the
	     * catch in pressedRegister's thread.
	     */
	    private String getStringResourceByName(String aString)
	    {
	      String packageName = getPackageName();
	      int resId = getResources().getIdentifier(aString, "string", packageName);
	      return getString(resId);
	    }
	/**
	 * Runs on a worker thread because execute blocks until the server answers; every UI change
	 * below is posted with runOnUiThread.
	 */
	private void pressedRegisterREST(){
		SharedPreferences pref = getSharedPreferences("RunTrainer",MODE_PRIVATE);
		
		HttpClient httpclient = new DefaultHttpClient();
	    try {
	        // specify the URL you want to post to
	        HttpPost httppost = new HttpPost("https://www.fitness-service.example/rest/createAccount.php");
	        // create a list to store HTTP variables and their values
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	 
	        // add an HTTP variable and value pair
	        nameValuePairs.add(new BasicNameValuePair("username", editName.getText().toString()));
	        // The server receives the hex digest, not the typed password.
	        nameValuePairs.add(new BasicNameValuePair("password", MD5(editPassword.getText().toString())));
	        nameValuePairs.add(new BasicNameValuePair("email", editEmail.getText().toString()));
	 
	        // send the variable and value, in other words post, to the URL
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
			// Create a response handler
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    // BasicResponseHandler returns the body for 2xx replies and throws
		    // HttpResponseException, a ClientProtocolException, for status 300 or above, which
		    // leads to ERROR_010.
		    String responseBody = httpclient.execute(httppost, responseHandler);
	    	Log.d("post","response = " + responseBody);	
			// A body that is not a JSON object throws JSONException and leads to ERROR_000.
			JSONObject jObj = new JSONObject(responseBody);
			if(jObj.has("userid")){
				// Stores the typed values, with the password in plain form rather than its digest,
				// and the server's userid as CurrentID.
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("Username",editName.getText().toString());
				editor.putString("Password", editPassword.getText().toString());
				editor.putString("Email", editEmail.getText().toString());
				editor.putString("CurrentID", jObj.getString("userid"));
				editor.commit();
				
				
				
				this.errorMessage=null;
		
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					
						//zet de nieuwe instelling voor autologin op true
						SharedPreferences pref = getSharedPreferences("RunTrainer",MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();
						// Setting setupAuto to true before the launch means RunTrainerActivity
						// finds it already committed.
						edit.putBoolean("setupAuto",true);
						
						edit.commit();

						Intent i = new Intent(MenuRegister.this,RunTrainerActivity.class);
						// NEW_TASK with CLEAR_TASK makes RunTrainerActivity the root of a fresh
						// task, so Back cannot return to this screen.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
				}
			});
		
			}else if(jObj.has("error")){
				  // A reply {"error":"012"} gives "ERROR_012", looked up as a string resource of
				  // that name.
				  String _errorCode = "ERROR_"+jObj.optString("error", "000");
				  // Resolved here so the final string can be captured by the UI runnable.
				  final String _error = getStringResourceByName(_errorCode);
				  
				  this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(MenuRegister.this);
							alt_bld.setMessage(_error)
							       .setCancelable(false)
							       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							                // This dialog is the alert passed to the listener,
							                // which shadows the progress dialog field.
							                dialog.cancel();
							           }
							       });
							AlertDialog alert = alt_bld.create();
							alert.setTitle(R.string.error_msg);
							alert.setIcon(R.drawable.icon);
							alert.show();
						}
			        });
			  
			}
	    }catch(ClientProtocolException e){
	    	Log.d("Exception", "Client Protocol exception, e: " + e.getLocalizedMessage());
	    	// Network failures and non-2xx replies both map to ERROR_010.
	    	showRegisterError(R.string.ERROR_010);
	    }catch(IOException e){
	    	Log.d("Exception","IO exception");
	    	showRegisterError(R.string.ERROR_010);
	    } catch (JSONException e) {
			e.printStackTrace();
			showRegisterError(R.string.ERROR_000);
		} finally {
			// Runs on every path, releasing the connections of this client, which is created per
			// call.
			httpclient.getConnectionManager().shutdown();
		}
	}

	// Closes the progress dialog and tells the user why the account was not made
	private void showRegisterError(final int messageId) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				// A null listener lets the Ok button simply close the alert.
				AlertDialog alert = new AlertDialog.Builder(MenuRegister.this).setMessage(messageId).setPositiveButton("Ok", null).create();
				alert.setTitle(R.string.error_msg);
				alert.setIcon(R.drawable.icon);
				alert.show();
			}
		});
	}
	
	/**
	 * Called on the click's worker thread; it hides the keyboard, starts pressedRegisterREST on
	 * another thread and returns without waiting for it.
	 */
	private void pressedRegister() {
			
		InputMethodManager mgr = (InputMethodManager) getSystemService(MenuRegister.INPUT_METHOD_SERVICE);
	    // Any view in the window supplies the token needed to hide the keyboard.
	    mgr.hideSoftInputFromWindow(findViewById(R.id.headerText).getWindowToken(), 0);
		
		Thread t = new Thread() {
			public void run() {
				try {
					pressedRegisterREST();	    					
				} catch (Exception e) {
					Log.e("tag", e.getMessage());
				}
			}
		};
		t.start();
		
		
		
		// Shows errorMessage with the same alert layout as the server-error branch.
		if (errorMessage != null) {
			
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						
						AlertDialog.Builder alt_bld = new AlertDialog.Builder(MenuRegister.this);
						alt_bld.setMessage(errorMessage)
						       .setCancelable(false)
						       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
						AlertDialog alert = alt_bld.create();
						alert.setTitle(R.string.error_msg);
						alert.setIcon(R.drawable.icon);
						alert.show();
					}
		        });
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up in onStart, after this layout is set.
		setContentView(R.layout.menuregister);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Fields and listeners are bound again on each onStart.
		editName = (EditText) findViewById(R.id.nameField);
		// Consuming the Enter key-down keeps Enter from acting in the field; other keys and all
		// key-up events return false and go to the default handling.
		editName.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						return true;
					default:
					    break;
					}
				}
				return false;
			}
		});
		
		editEmail = (EditText) findViewById(R.id.emailField);
		editEmail.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
		
		editPassword = (EditText) findViewById(R.id.passwordField);
		editPassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
		TextView register = (TextView) findViewById(R.id.accountButton);
		register.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Shown on the UI thread before the worker starts, so the outcome paths always
		    	// find a dialog to dismiss.
		    	dialog = ProgressDialog.show(MenuRegister.this,
						"", getString(R.string.GPS_THIS), true);
				Thread t = new Thread() {
					public void run() {
						try {
							pressedRegister();								
						} catch (Exception e) {
							Log.e("tag", e.getMessage());
						}
					}
				};
				t.start();
		    }
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press, with repeat count 0, finishes the screen; held-key repeats
        // and other keys fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
