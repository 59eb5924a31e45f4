/*
 * Runs the app's login screen: a timed splash fade, then sign-in either with a username and
 * password posted to the server's login endpoint or with a Facebook profile posted to a
 * registration endpoint, plus an anonymous mode that skips the server. Network calls run on plain
 * worker threads and pass every UI change back through runOnUiThread, while the shared progress
 * dialog field is opened by the two login starters and dismissed and nulled when each attempt
 * ends. State lives in the "RunTrainer" shared preferences: saveUserInfo stores the server's user
 * record there, and flags such as autoLogin, loginFacebook, splash and setupAuto decide in
 * onCreate and onStart whether the splash shows and which login starts by itself. A successful
 * login or the anonymous choice opens the dashboard in a cleared task.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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

/**
 * Preference keys read and written here are in the private "RunTrainer" file, except the per-user
 * screen name read from "RunTrainer_<userid>".
 */
public class RunTrainerActivity extends Activity {
	private static final String FACEBOOK_PERMISSION_EMAIL		= "email";
	private static final String FACEBOOK_PERMISSION_BIRTHDAY	= "user_birthday";
	private static final String FACEBOOK_APPID					= "YOUR_FACEBOOK_APP_ID";
	// Set the delay time for the splash screen
	private static final long SPLASHTIME = 3000;
	/**
	 * Static flag set to true after a successful password or Facebook login; nothing in this class
	 * sets it back to false.
	 */
	public static boolean loggedInBefore = false;
	
	private static final List<String> PERMISSIONS = Arrays.asList("email", "user_birthday", "user_about_me", "user_location", "publish_actions", "user_actions.fitness");
	/**
	 * Message code posted in onCreate and handled by splashHandler to start the splash fade.
	 */
	private static final int STOPSPLASH = 0;
	/**
	 * Created in onCreate and fed from onActivityResult, so the Facebook login result reaches the
	 * callback registered there.
	 */
	private CallbackManager mCallbackManager;
	/**
	 * Progress dialog shared by both login flows; it is created only when null, and the outcome
	 * paths dismiss it on the UI thread and set it back to null so the next attempt can open a
	 * fresh one.
	 */
	private ProgressDialog dialog;
	private ImageView splash;
	private EditText editName;
	private EditText editPassword;
	/**
	 * Holds the resolved server error text only between lookup and display in pressedMember; it is
	 * cleared after the alert is shown, and stays null if the lookup throws.
	 */
	private String errorMessage;
	
	/** Handle's the result of the setup timer.
	 * 
	 */
	private Handler splashHandler = new Handler() {
		// The handler is created as a field while the activity is constructed on the UI thread, so
		// its messages run there. On STOPSPLASH it fades the splash image from fully opaque to
		// transparent over 500 ms and then hides it; other codes go only to the base class.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case STOPSPLASH:
				final Animation fadeAnimation = new AlphaAnimation(1f, 0f);
				fadeAnimation.setDuration(500);
				fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
						// Setting GONE is needed because an AlphaAnimation without fillAfter puts
						// the view back to full opacity when it ends.
						splash.setVisibility(View.GONE);
						SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
						if (pref.getBoolean("autoLogin", false)) {
							if (!editName.getText().equals("") && !editPassword.getText().equals("")) {
							}
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					// As the fade begins, shows the auto-login tick and refills the saved password
					// for password logins. The true default never applies here, because onStart
					// runs before this message and writes autoLogin when it is missing.
					@Override
					public void onAnimationStart(Animation animation) {
						SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
						if (pref.getBoolean("autoLogin", true)) {
							ImageView vinkImg = (ImageView) findViewById(R.id.vinkImg);
							vinkImg.setVisibility(View.VISIBLE);
							
							// Facebook logins keep their stored password, which is the Facebook
							// id, out of the field.
							if (!pref.getBoolean("loginFacebook", false)) {
								editPassword.setText(pref.getString("Password", ""));
							}
						}
					}
				});
				
				splash.startAnimation(fadeAnimation);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Map an error code returned by the server to its message string resource
	 * 
	 */
	public static int getErrorCode(String _code) {
		// Starts at ERROR_000, so any code not matched below, such as "099" or an empty string,
		// falls back to the generic message; matching ignores case.
		int errorId = R.string.ERROR_000;
		if (_code.equalsIgnoreCase("000")) {
			errorId = R.string.ERROR_000;
		} else if (_code.equalsIgnoreCase("001")) {
			errorId = R.string.ERROR_001;
		} else if (_code.equalsIgnoreCase("002")) {
			errorId = R.string.ERROR_002;
		} else if (_code.equalsIgnoreCase("003")) {
			errorId = R.string.ERROR_003;
		} else if (_code.equalsIgnoreCase("004")) {
			errorId = R.string.ERROR_004;
		} else if (_code.equalsIgnoreCase("005")) {
			errorId = R.string.ERROR_005;
		} else if (_code.equalsIgnoreCase("006")) {
			errorId = R.string.ERROR_006;
		} else if (_code.equalsIgnoreCase("007")) {
			errorId = R.string.ERROR_007;
		} else if (_code.equalsIgnoreCase("008")) {
			errorId = R.string.ERROR_008;
		} else if (_code.equalsIgnoreCase("009")) {
			errorId = R.string.ERROR_009;
		} else if (_code.equalsIgnoreCase("010")) {
			errorId = R.string.ERROR_010;
		} else if (_code.equalsIgnoreCase("011")) {
			errorId = R.string.ERROR_011;
		} else if (_code.equalsIgnoreCase("012")) {
			errorId = R.string.ERROR_011;
		}
		return(errorId);
	}
	
	/**
	 * Opens the registration screen on top of this one; the register button clears the splash flag
	 * first, so the next creation of this screen skips the splash once.
	 */
	private void pressedRegister() {
		Intent intent;
		intent = new Intent(this, MenuRegister.class);
		startActivity(intent);
	}
	
	/**
	 * Save this userdata into the application
	 * 
	 * @param info JSONObject with all necessary elements
	 */
	public void saveUserInfo(JSONObject info) {
		// Store the data received from the server
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		// Puts are staged on one editor and committed only at the end, so a missing required key
		// (userid, counts or achievements) throws before commit and none of this record is saved;
		// the screen-name step below still runs with whatever CurrentID was stored before.
		SharedPreferences.Editor editor = pref.edit();

		try {
			// Save the username
			editor.putString("Username", editName.getText().toString());
			
			// Save the password
			editor.putString("Password", editPassword.getText().toString());
			
			// Get current userid
			editor.putString("CurrentID", info.getString("userid"));
			
			// Get achievement amount and save it
			editor.putString("achiCount", info.getJSONArray("counts").toString());
			
			// Get all available achievements and save them
			editor.putString("achievements", info.getJSONArray("achievements").toString());
			
			// Save the user picture
			if (info.optString("picture") == null) {
				editor.putString("userPicture", "http://www.sportsite.example/avatar/reviewerAvatar.png");
			} else {
				// An empty picture value or the literal text "null" both get the default avatar.
				if (info.optString("picture").equalsIgnoreCase("") || info.optString("picture").equalsIgnoreCase("null")) {
					editor.putString("userPicture", "http://www.sportsite.example/avatar/reviewerAvatar.png");
				} else {
					editor.putString("userPicture", info.optString("picture"));
				}
			}
			Log.d("DEBUG", "Picture: " + info.optString("picture"));
			
			// Get if the user is a pro trainer
			editor.putBoolean("proTrainer", false);
			Log.d("DEBUG", "ProTrainer");
			// Only "1" marks a pro trainer; "0", "" or a missing key leave the false written just
			// above.
			if (info.optString("pro").equalsIgnoreCase("1")) {
				editor.putBoolean("proTrainer", true);
				Log.d("DEBUG", "It's true!");
			}
			
			// Gender is stored as a boolean: true only when the server sends "1", false for
			// anything else or a missing key.
			editor.putBoolean("Gender", false);
			if (info.optString("gender").equals("1")) {
				editor.putBoolean("Gender", true);
			}
			
			// Weight and birthdate are written only when present, so an older stored value
			// survives a response that omits them.
			if (info.has("weight")) {
				editor.putString("CurrentWeight", info.getString("weight"));
			}
			
			if (!info.optString("birthdate").equalsIgnoreCase("")) {
				editor.putString("Birthday", info.getString("birthdate"));
			}
			
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Load current ID
		SharedPreferences userPref = getSharedPreferences("RunTrainer_" + pref.getString("CurrentID", "0"), MODE_PRIVATE);
		
		// Screen name prefers the per-user file's "screenName", then the stored Username, then
		// "Anonymous"; a user with no per-user screen name gets the Username just saved from this
		// screen.
		UserData data = UserData.getUserData(getApplicationContext(), pref.getString("CurrentID", ""));
		if (userPref.contains("screenName")) {
			data.screenName = userPref.getString("screenName", pref.getString("Username", "Anonymous"));
		} else {
			data.screenName = pref.getString("Username", "Anonymous");
		}
		data.saveUserData(getApplicationContext(), pref.getString("CurrentID", "0"));
	}

	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset; null
	 * and empty input give "", and an unavailable digest gives null. Each byte becomes two hex
	 * digits, high nibble first, so the 16-byte digest yields 32 characters, which is why the
	 * builder is sized to len << 1.
	 */
	public static String md5(final String in) {
	   MessageDigest digest;
	   if(in == null) {
	      return "";
	   } else if (in.equalsIgnoreCase("")) {
	      return "";
	   } else {
		   try {
		      digest = MessageDigest.getInstance("MD5");
		      digest.reset();
		      digest.update(in.getBytes());
		      final byte[] hash = digest.digest();
		      final int len = hash.length;
		      final StringBuilder sb = new StringBuilder(len << 1);
		      for (int i = 0; i < len; i++) {
		        // Masking before the shift keeps the sign bits of negative bytes out: for 0xA3,
		        // 0xA3 & 0xf0 is 0xa0, shifted by 4 it is 10, which forDigit turns into 'a', and
		        // the low nibble gives '3'.
		        sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
		        sb.append(Character.forDigit((hash[i] & 0x0f), 16));
		      }
		      return sb.toString();
		   } catch (NoSuchAlgorithmException e) {
			   e.printStackTrace();
		   }
	   }
	   return null;
	}

	/**
	 * Blocking login call, run only on the worker thread started by pressedLogin; it posts the
	 * typed username, the MD5 of the typed password and the Wi-Fi MAC address as udid. A JSON
	 * reply with an "error" key shows the mapped message, and any other JSON reply counts as
	 * success.
	 */
	private void pressedMember() {
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		final HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost("https://www.sportsite.example/rest/logIn.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("username", editName.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("password", md5(editPassword.getText().toString())));
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			nameValuePairs.add(new BasicNameValuePair("udid", wifiManager.getConnectionInfo().getMacAddress()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Create a response handler
			
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body for 2xx replies and otherwise throws
			// HttpResponseException, a ClientProtocolException, which lands in the ERROR_010
			// branch below.
			final String responseBody = httpclient.execute(httppost, responseHandler);
			Log.d("post", "response = " + responseBody);
 
			final JSONObject jObj = new JSONObject(responseBody);
			if(jObj.has("error")) {
				// Got an error back from the server
				runOnUiThread(new Runnable() {
					public void run() {
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						try {
							errorMessage = getResources().getString(getErrorCode(jObj.getString("error")));
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AlertDialog.Builder alt_bld = new AlertDialog.Builder(RunTrainerActivity.this);
						// The alert cannot be cancelled with Back, so only Ok closes it.
						alt_bld.setMessage(errorMessage).setCancelable(false)
						.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
						AlertDialog alert = alt_bld.create();
						alert.setTitle(R.string.error_msg);
						alert.setIcon(R.drawable.icon);
						alert.show();
						errorMessage = null;
					}
				});
			} else {
				// Received an OK code from the server
				runOnUiThread(new Runnable() {
					public void run() {
						// Save this userdata
						saveUserInfo(jObj);
					}
				});
				
				// Posted after the save runnable from the same worker thread, so the UI thread
				// runs saveUserInfo first, while the fields still hold what was typed, and only
				// then leaves for the dashboard.
				runOnUiThread(new Runnable() {
					public void run() {
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						Context context = getApplicationContext();
						CharSequence text = getString(R.string.LOGIN_CONFIRM);
						int duration = 3;
						
						// Set the flag that it is not using the Facebook login
						SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
						SharedPreferences.Editor _edit = pref.edit();
						// Marks this as a password login, so later starts prefill the password and
						// auto-login through pressedLogin rather than Facebook.
						_edit.putBoolean("loginFacebook", false);
						_edit.commit();
						
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
						RunTrainerActivity.loggedInBefore = true;
						
						// Set userdata as a member
						UserData.isAnonymous = false;
						
						Intent intent = new Intent(RunTrainerActivity.this, MenuDashboard.class);
		    		    // NEW_TASK with CLEAR_TASK replaces the whole task with the dashboard, so
		    		    // Back does not return to this login screen.
		    		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				});
			}
		} catch (ClientProtocolException e1) {
			// Network failures and non-2xx replies show ERROR_010; a reply that is not a JSON
			// object shows ERROR_000.
			Log.d("Exception", "Client Protocol exception, e: " + e1.getLocalizedMessage());
			showLoginError(R.string.ERROR_010);
		} catch (IOException e1) {
			Log.d("Exception", "IO exception");
			showLoginError(R.string.ERROR_010);
		} catch (JSONException e) {
			e.printStackTrace();
			showLoginError(R.string.ERROR_000);
		} finally {
			// The client is built per call, so its connection manager is shut down on every path,
			// success or failure.
			httpclient.getConnectionManager().shutdown();
		}
	}

	// Closes the progress dialog and tells the user why the login did not go through
	private void showLoginError(final int messageId) {
		// Posts to the UI thread, so worker threads can call it; unlike the server-error alert,
		// this one stays cancelable.
		runOnUiThread(new Runnable() {
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				AlertDialog alert = new AlertDialog.Builder(RunTrainerActivity.this).setMessage(messageId).setPositiveButton("Ok", null).create();
				alert.setTitle(R.string.error_msg);
				alert.setIcon(R.drawable.icon);
				alert.show();
			}
		});
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this screen is not the root of its task, it finishes at once without building the
		// UI.
		if (!isTaskRoot()) {
			finish();
		} else {
			// Add crashlytics
			Fabric.with(this, new Crashlytics());

			// Start a normal new application
			// Create UI
			setContentView(R.layout.main);
			// The Facebook SDK and callback manager are set up before any login can start, because
			// onStart may call pressedFacebook right after this method.
			FacebookSdk.sdkInitialize(getApplicationContext());
			mCallbackManager = CallbackManager.Factory.create();
			// Facebook logins started by pressedFacebook continue here: a Graph "me" request
			// fetches the profile, and loginUserFB runs on a new thread because it blocks on HTTP.
			LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
	            @Override
	            public void onSuccess(LoginResult loginResult) { 
	            	Log.d("Success", "Login");
	            	AccessToken.getCurrentAccessToken().getPermissions();
	            	
	            	GraphRequest request = null;
	            	request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
	            		@Override
	            		public void onCompleted(JSONObject object, GraphResponse response) {
	            			Log.d("Object", "" + object.toString());
	            			final JSONObject _fbObject = object;
	            			
	            			// Register this information in our own database
	    		    		Thread t = new Thread(new Runnable() {
	    		    		    public void run() {
	    		    		    	loginUserFB(_fbObject);
	    		    		    }
	    		    		});
	    		    		t.start();
	            		}
	            	});
	            	
	            	Bundle parameters = new Bundle();
	            	// These are the profile fields loginUserFB reads; without name in the reply it
	            	// only closes the dialog.
	            	parameters.putString("fields", "id,name,first_name,last_name,gender,birthday,location,email,link");
	            	request.setParameters(parameters);
	            	request.executeAsync();
	            }

	            @Override
	            public void onCancel() {
	            }

	            @Override
	            public void onError(FacebookException exception) {
	                // Facebook errors are shown as a long toast with the SDK's message.
	                Toast.makeText(RunTrainerActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
	            }
	        });

			// Set the splash screen image
			splash = (ImageView) findViewById(R.id.splash);
			
			// Retrieve preferences
			SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
			
			// The password field is filled here for password logins; onStart looks it up again and
			// fills the username.
			editPassword = (EditText) findViewById(R.id.passwordField);
			if (!pref.getBoolean("loginFacebook", false)) {
				editPassword.setText(pref.getString("Password", ""));
			}
			
			// Check if it is needed to show the splash image one more time
			if (pref.getBoolean("splash", true)) {
				// Create a timer to the splash screen handler, we first use a nomral
				// message and after that we can send a message AND a delay time
				Message msg = new Message();
				msg.what = STOPSPLASH;
				// After SPLASHTIME, 3000 ms, splashHandler receives this message and starts the
				// fade.
				splashHandler.sendMessageDelayed(msg, SPLASHTIME);
			} else {
				// Set the splash image invisible
				splash.setVisibility(View.GONE);
				
				// Close the dialog if its still on screen
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				
				// When the splash is skipped and setupAuto is false, a logout confirmation toast
				// is shown; the anonymous button sets setupAuto to true, so that path skips the
				// toast.
				if (!pref.getBoolean("setupAuto", false)) {
					Context context = getApplicationContext();
					CharSequence text = getString(R.string.LOGOUT_CONFIRM);
					int duration = 3;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			}
			
			// Splash is turned back on each time this screen is created as task root, so a false
			// written by register, anonymous or logOutAccount skips the splash only once.
			SharedPreferences.Editor editt = pref.edit();
			editt.putBoolean("splash", true);
			editt.commit();
		}
	}

	/**
	 * Forwards every result to the Facebook callback manager; without this the LoginManager
	 * callback from onCreate never fires. The boolean it returns is not used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Activity result", "Activity result!");
		super.onActivityResult(requestCode, resultCode, data);
		if(mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
		}
	}
	
	/**
	 * Shows the progress dialog if none is up. With no current token it asks Facebook to log in
	 * with email, birthday and location read permissions, and onCreate's callback continues from
	 * there; with a token it goes straight to the same Graph "me" request and loginUserFB.
	 */
	private void pressedFacebook() {
		if (dialog == null) {
			dialog = ProgressDialog.show(RunTrainerActivity.this, "", getString(R.string.LOGIN_MSG), true);
		}
		List<String> permissions = new ArrayList<String>();
		permissions.add("email");
		permissions.add("user_birthday");
		permissions.add("user_location");
		if (AccessToken.getCurrentAccessToken() == null) {
			LoginManager.getInstance().logInWithReadPermissions(RunTrainerActivity.this, permissions);
		} else {
			
			AccessToken.getCurrentAccessToken().getPermissions();
			Log.d("Permissions", "" + AccessToken.getCurrentAccessToken().getPermissions());
			Log.d("Declined Permissions", "" + AccessToken.getCurrentAccessToken().getDeclinedPermissions());
			
			GraphRequest request = null;
        	request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
        		@Override
        		public void onCompleted(JSONObject object, GraphResponse response) {
        			Log.d("Object", "" + object.toString());
        			
        			final JSONObject _fbObject = object;
        			
        			// Register this information in our own database
		    		Thread t = new Thread(new Runnable() {
		    		    public void run() {
		    		    	loginUserFB(_fbObject);
		    		    }
		    		});
		    		t.start();
        		}
        	});
        	
        	Bundle parameters = new Bundle();
        	parameters.putString("fields", "id,name,first_name,last_name,gender,birthday,location,email,link");
        	request.setParameters(parameters);
        	request.executeAsync();
		}
	}
	
	/**
	 * Shows the progress dialog, then runs pressedMember on a new thread because it blocks on
	 * HTTP, which Android does not allow on the main thread. pressedMember reports its own
	 * outcomes; the catch here only logs anything else that escapes.
	 */
	private void pressedLogin() {
		if (dialog == null) {
			dialog = ProgressDialog.show(RunTrainerActivity.this, "", getString(R.string.LOGIN_MSG), true);
		}
		
		Thread t = new Thread() {
		    public void run() {
		        try {
		        	pressedMember();
		        } catch (Exception e) {
		            Log.e("tag", e.getMessage());
		        }
		    }
		};
		t.start();
	}

	/**
	 * Runs each time the screen becomes visible, so the listeners and preference checks below are
	 * applied again and auto-login can start again.
	 */
	public void onStart() {
		super.onStart();
		new RunTrainer();

		editName = (EditText) findViewById(R.id.nameField);
		// Both key listeners consume Enter key-down events and return false for anything else, so
		// Enter never reaches the fields' own handling.
		editName.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
				      return true;
				    }
				    return false;
			}
		});
		editPassword = (EditText) findViewById(R.id.passwordField);
		editPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
					return true;
					}
			    return false;
			}
			
		});
		
		// Retrieve preferences
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		// Writes autoLogin = false when it is missing, so later reads that default to true, such
		// as in the tick button, see an explicit value.
		if (!pref.contains("autoLogin")) {
			SharedPreferences.Editor editt = pref.edit();
			editt.putBoolean("autoLogin", false);
			editt.commit();
		}
		// The username is prefilled only for password logins and not for the anonymous account.
		if (!pref.getString("Username", "").equals("Anonymous")) {
			if (!pref.getBoolean("loginFacebook", false)) {
				editName.setText(pref.getString("Username", ""));
			}
		}
		
		// A missing key returns "0" here and then "70" below, so the weight is 70; a stored "80"
		// gives 80, and "" or a non-integer such as "72.5" falls back to 70.
		if (!pref.getString("CurrentWeight", "0").contentEquals("")) {
			try {
				CurrentRun.currentWeight = Integer.parseInt(pref.getString("CurrentWeight", "70"));
			} catch (Exception e1) {
				CurrentRun.currentWeight = 70;
			}
		} else {
			CurrentRun.currentWeight = 70;
		}
		
		ImageView vinkImg = (ImageView) findViewById(R.id.vinkImg);
		
		vinkImg.setVisibility(View.GONE);
		// With auto-login on, the tick is shown and the last used kind of login starts at once:
		// Facebook if loginFacebook is set, otherwise the saved-password flow.
		if (pref.getBoolean("autoLogin", false)) {
			vinkImg.setVisibility(View.VISIBLE);
			
			if (pref.getBoolean("loginFacebook", false)) {
				Log.d("Autologin", "Login with FB");
				pressedFacebook();
			} else {
				Log.d("Autologin", "Login with password");
				pressedLogin();
			}
		}
		
		ImageButton vinkBtn = (ImageButton) findViewById(R.id.vinkButton);
		// The tick button flips autoLogin and shows or hides the tick to match.
		vinkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
				ImageView vinkImg = (ImageView) findViewById(R.id.vinkImg);
				
				if (pref.getBoolean("autoLogin", true)) {
					SharedPreferences.Editor edit = pref.edit();
					edit.putBoolean("autoLogin", false);
					edit.commit();
					vinkImg.setVisibility(View.GONE);
				} else {
					SharedPreferences.Editor edit = pref.edit();
					edit.putBoolean("autoLogin", true);
					edit.commit();
					vinkImg.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// With a username already filled in, focus goes to the password field.
		if (!editName.getText().toString().equals("")) {
			editPassword.requestFocus();
		}
		
		// Check if we need to setup the account or not
		if (pref.getBoolean("setupAuto", false) && pref.contains("WhatsNew1.0") && !pref.getBoolean("loginFacebook", false)) {
			editPassword.setText(pref.getString("Password", ""));
			pressedLogin();
		}

		// Setup the buttons
		TextView register = (TextView) findViewById(R.id.registerButton);
		register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				// Clears the splash flag so the next creation of this screen skips the splash.
				edit.putBoolean("splash", false);
				edit.commit();
				
				pressedRegister();
			}
		});
		
		TextView login = (TextView) findViewById(R.id.loginButton);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				pressedLogin();
			}
		});
		
		TextView fb = (TextView) findViewById(R.id.facebookButton);
		fb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				pressedFacebook();
			}
		});
		// Resets settings through logOutAccount, then switches to user id "0" named "Anonymous"
		// with setupAuto set, saves that user's data, marks UserData as anonymous and opens the
		// dashboard in a cleared task.
		TextView anonymous = (TextView) findViewById(R.id.anonymousButton);
		anonymous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reset the account settings
				logOutAccount();
				
				SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("CurrentID", "0");
				edit.putString("Username", "Anonymous");
				edit.putBoolean("splash", false);
				edit.putBoolean("setupAuto", true);
				edit.commit();
				
				UserData data = UserData.getUserData(getApplicationContext(), pref.getString("CurrentID", "0"));
				data.saveUserData(getApplicationContext(), pref.getString("CurrentID", "0"));
				UserData.isAnonymous = true;
				Intent intent = new Intent(RunTrainerActivity.this, MenuDashboard.class);
    		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
		
		//Keep track what is the latest update!
		if (!pref.contains("WhatsNew1.0")) {
			// The marker's value is false, but only its presence is checked above.
			SharedPreferences.Editor editt = pref.edit();
			editt.putBoolean("WhatsNew1.0", false);
			editt.commit();
		}
	}
	
	/**
	 * Restores the default distance, mass, voice, sharing and volume (75) settings, blanks the
	 * stored Twitter keys, turns off auto-login and the next splash, and resets the picture to the
	 * default avatar; Username, Password and CurrentID are left as they are. It also clears the
	 * music player's playlist.
	 */
	public void logOutAccount() {
		// Logout this account clean all the information
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("settingMeasure", getString(R.string.MEASURE_DIST_KM));
		editor.putString("settingMass", getString(R.string.MEASURE_KG));
		editor.putString("settingVoiceType", getString(R.string.SETTING_MALE));
		editor.putString("settingSharing", getString(R.string.SETTING_AUTO));
		editor.putInt("settingVolume", 75);
		editor.putString("Twitter_AccessKey", "");
		editor.putString("Twitter_AccessSecret", "");
		editor.putBoolean("settingsFacebookDefault", false);
		editor.putBoolean("settingsTwitterDefault", false);
		editor.putBoolean("autoLogin", false);
		editor.putBoolean("splash", false);
		
		editor.putString("userPicture", "http://www.sportsite.example/avatar/reviewerAvatar.png");
		editor.commit();
		
		MusicPlayer.getMusicPlayer(RunTrainerActivity.this).getPlayList().clear();
	}

	// Use the Facebook information to register and login the user
	private void loginUserFB(final JSONObject _object) {
		// Runs on a worker thread. A profile without "name" only closes the dialog; otherwise it
		// posts the profile to the registration endpoint, saves the reply and opens the dashboard.
		if (!_object.has("name")) {
			// Close the dialog
			runOnUiThread(new Runnable() {
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			});
		} else {	
		
			// Client and request are built per call; the client is shut down in finally.
			final HttpClient httpclient = new DefaultHttpClient();
			final HttpPost httppost = new HttpPost("https://www.sportsite.example/rest/registerUserFB.php");
			final SharedPreferences pref = getBaseContext().getSharedPreferences("RunTrainer", MODE_PRIVATE);
	
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
				
				// Get the birthday information
				SimpleDateFormat curFormater = new SimpleDateFormat("MM/dd/yyyy");
				// Facebook birthdays come as MM/dd/yyyy and are sent as yyyy-MM-dd, so
				// "12/25/1990" becomes "1990-12-25"; a missing birthday uses "01/01/1970", and a
				// value in another shape throws ParseException, which is shown as ERROR_000.
				Date dateObj = curFormater.parse(_object.optString("birthday", "01/01/1970"));
				SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd");
			    String newDateStr = postFormater.format(dateObj);
			    
			    // Get the city and country
			    JSONObject _location;
			    _location = _object.optJSONObject("location");
			    if (_location != null) {
				    // The location name is split on ", ": "Amsterdam, Netherlands" sends city
				    // "Amsterdam" and country "Netherlands", a single part sends country "-", and
				    // parts after the second are dropped; a missing location or name sends "-" for
				    // both.
				    String _loc = _location.optString("name", "-, -");
				    String[] _cityCountry = _loc.split(", ");
				    if (_cityCountry.length == 0) {
				    	nameValuePairs.add(new BasicNameValuePair("city", "-"));
				    	nameValuePairs.add(new BasicNameValuePair("country", "-"));
				    } else if (_cityCountry.length == 1) {
			    		nameValuePairs.add(new BasicNameValuePair("city", _cityCountry[0]));
			    		nameValuePairs.add(new BasicNameValuePair("country", "-"));
			    	} else {
			    		nameValuePairs.add(new BasicNameValuePair("city", _cityCountry[0]));
			    		nameValuePairs.add(new BasicNameValuePair("country", _cityCountry[1]));
			    	}
			    } else {
			    	nameValuePairs.add(new BasicNameValuePair("city", "-"));
		    		nameValuePairs.add(new BasicNameValuePair("country", "-"));
			    }
			    
			    
			    // Create the picture url
			    String picture;
			    // The picture address is built from the Facebook id, or from "0" when the id is
			    // missing.
			    picture = "https://graph.facebook.com/" + _object.optString("id", "0") + "/picture?width=256|height=256";
				
				// Put all userinformation in a format we need it
			    nameValuePairs.add(new BasicNameValuePair("name", _object.optString("first_name", "Face")));
				nameValuePairs.add(new BasicNameValuePair("lastname", _object.optString("last_name", "Book")));
				// The server password is the MD5 of the Facebook id; the raw id is later stored as
				// Password, so a password login would hash it to the same value.
				nameValuePairs.add(new BasicNameValuePair("password", md5(_object.optString("id", "0"))));
				nameValuePairs.add(new BasicNameValuePair("email", _object.optString("email", "invalid@mail.example")));
				nameValuePairs.add(new BasicNameValuePair("birthdate", newDateStr));
				nameValuePairs.add(new BasicNameValuePair("gender", _object.optString("gender", "male")));
				nameValuePairs.add(new BasicNameValuePair("fbid", _object.optString("id", "0")));
				nameValuePairs.add(new BasicNameValuePair("os", "1"));
				nameValuePairs.add(new BasicNameValuePair("pictureurl", picture));
				nameValuePairs.add(new BasicNameValuePair("username", _object.optString("name", "Invalid Facebookname")));
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				nameValuePairs.add(new BasicNameValuePair("udid", wifiManager.getConnectionInfo().getMacAddress()));
	
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// Any reply that parses as a JSON object goes on to the success path below.
				final String responseBody = httpclient.execute(httppost, responseHandler);
				Log.d("post", "response = " + responseBody);
				
				final JSONObject jObj = new JSONObject(responseBody);
				// Runs saveUserInfo with the server's record, then overwrites Username with "first
				// last" and Password with the raw Facebook id and turns auto-login on; it is
				// posted before the navigation runnable, so it runs first on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						// Save this userdata
						saveUserInfo(jObj);
						
						// Update the Facebook user data
						SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("Username", _object.optString("first_name", "Face") + " " + _object.optString("last_name", "Book"));
						editor.putString("Password", _object.optString("id", "0"));
						editor.putBoolean("autoLogin", true);
						editor.commit();
					}
				});
				runOnUiThread(new Runnable() {
					public void run() {
						// Close the dialog
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						
						Context context = getApplicationContext();
						CharSequence text = getString(R.string.LOGIN_CONFIRM);
						int duration = 3;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();

						// Set the flag that we are using a facebook login
						SharedPreferences pref = getBaseContext().getSharedPreferences("RunTrainer", MODE_PRIVATE);
						SharedPreferences.Editor _edit = pref.edit();
						// loginFacebook makes onStart choose pressedFacebook for auto-login and
						// keeps the Facebook id out of the password field.
						_edit.putBoolean("loginFacebook", true);
						_edit.putBoolean("autoLogin", true);
						_edit.commit();
						
						RunTrainerActivity.loggedInBefore = true;
						
						// Set userdata as a member
						UserData.isAnonymous = false;
						
						Intent intent = new Intent(RunTrainerActivity.this, MenuDashboard.class);
		    		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				});
			} catch (ClientProtocolException e) {
				// Network failures and non-2xx replies show ERROR_010; a bad JSON reply or
				// birthday shows ERROR_000.
				showLoginError(R.string.ERROR_010);
			} catch (IOException e) {
				showLoginError(R.string.ERROR_010);
			} catch (JSONException e) {
				e.printStackTrace();
				showLoginError(R.string.ERROR_000);
			} catch (ParseException e) {
				e.printStackTrace();
				showLoginError(R.string.ERROR_000);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
}
