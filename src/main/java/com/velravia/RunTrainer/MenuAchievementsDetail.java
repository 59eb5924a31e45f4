/*
 * Shows a horizontally paged gallery of achievements, one large cell per entry in the static
 * achievementArray, each with a title, description and image looked up by slug, plus buttons that
 * share the achievement on screen. Other code must set achievementArray, achievementFromSync and
 * achievementStart before this activity starts. When achievementFromSync is true the array holds
 * slug strings; otherwise it holds objects with a "slug" field. onStart builds the SnapScrollView
 * once and calls updateUI, which fills it and scrolls to achievementStart, while scrolledToPage
 * keeps the "n / total" counter current. Both share paths pick the achievement through
 * snapScrollView.activeItem, and the tweet path also posts a slug to the server on a background
 * thread.
 */
package com.velravia.RunTrainer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velravia.library.BetterActivity;
import com.velravia.library.SnapScrollView;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

public class MenuAchievementsDetail extends BetterActivity implements SnapScrollView.OnScrollListener {
	private static final List<String> PERMISSIONS = Arrays.asList("email", "user_birthday", "user_about_me",
            "user_location", "publish_actions", "user_actions.fitness");
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * Written into the saved-state bundle under PENDING_PUBLISH_KEY by onSaveInstanceState.
     */
    private boolean pendingPublishReauthorization = false;    
    
	private SnapScrollView snapScrollView;
	/**
	 * Static and shared with the code that opens this screen; it must be non-null by onStart,
	 * where its length sizes the scroll view, and its element type must match achievementFromSync.
	 */
	public static JSONArray achievementArray;
	public static boolean achievementFromSync;
	/**
	 * Zero-based page to open on; updateUI scrolls there only when it is below the array length.
	 */
	public static int achievementStart;
	/**
	 * Receives the activity results forwarded in onActivityResult, so the Facebook SDK sees the
	 * outcome of its dialogs.
	 */
	CallbackManager callbackManager;
	ShareDialog shareDialog;
	
	/**
	 * Compares the slug case-insensitively against each known key and returns the matching
	 * localized name, so "distance_10km" yields the DISTANCE_10KM name. An unknown slug gives an
	 * empty string, and a null slug throws NullPointerException on the first equalsIgnoreCase
	 * call.
	 */
	private String getNameBySlug(String _slug) {
		return _slug.equalsIgnoreCase("TRAINING_COMPLETED") ?
			getResources().getString(R.string.TRAINING_COMPLETED_NAME) : _slug.equalsIgnoreCase("TRAINING_WEEK_COMPLETED") ?
			getResources().getString(R.string.TRAINING_WEEK_COMPLETED_NAME) : _slug.equalsIgnoreCase("TRAINING_SCHEDULE_HALF") ?
			getResources().getString(R.string.TRAINING_SCHEDULE_HALF_NAME) : _slug.equalsIgnoreCase("TRAINING_SCHEDULE_COMPLETED_5") ?
			getResources().getString(R.string.TRAINING_SCHEDULE_COMPLETED_5_NAME) : _slug.equalsIgnoreCase("TRAINING_SCHEDULE_COMPLETED_10") ?
			getResources().getString(R.string.TRAINING_SCHEDULE_COMPLETED_10_NAME) : _slug.equalsIgnoreCase("TRAINING_SCHEDULE_COMPLETED_15") ?
			getResources().getString(R.string.TRAINING_SCHEDULE_COMPLETED_15_NAME) : _slug.equalsIgnoreCase("TRAINING_SCHEDULE_COMPLETED_20") ?
			getResources().getString(R.string.TRAINING_SCHEDULE_COMPLETED_20_NAME) : _slug.equalsIgnoreCase("TIME_2_5HOUR") ?
			getResources().getString(R.string.TIME_2_5HOUR_NAME) : _slug.equalsIgnoreCase("TIME_5HOUR") ?
			getResources().getString(R.string.TIME_5HOUR_NAME) : _slug.equalsIgnoreCase("TIME_7_5HOUR") ?
			getResources().getString(R.string.TIME_7_5HOUR_NAME) : _slug.equalsIgnoreCase("TIME_10HOUR") ?
			getResources().getString(R.string.TIME_10HOUR_NAME) : _slug.equalsIgnoreCase("TIME_15HOUR") ?
			getResources().getString(R.string.TIME_15HOUR_NAME) : _slug.equalsIgnoreCase("DISTANCE_10KM") ?
			getResources().getString(R.string.DISTANCE_10KM_NAME) : _slug.equalsIgnoreCase("DISTANCE_50KM") ?
			getResources().getString(R.string.DISTANCE_50KM_NAME) : _slug.equalsIgnoreCase("DISTANCE_100KM") ?
			getResources().getString(R.string.DISTANCE_100KM_NAME) : _slug.equalsIgnoreCase("DISTANCE_200KM") ?
			getResources().getString(R.string.DISTANCE_200KM_NAME) : _slug.equalsIgnoreCase("DISTANCE_350KM") ?
			getResources().getString(R.string.DISTANCE_350KM_NAME) : _slug.equalsIgnoreCase("SOCIAL_SHARE_FB") ?
			getResources().getString(R.string.SOCIAL_SHARE_FB_NAME) : _slug.equalsIgnoreCase("SOCIAL_SHARE_TWITTER") ?
			getResources().getString(R.string.SOCIAL_SHARE_TWITTER_NAME) : "";
	}
	
	/**
	 * Same lookup as getNameBySlug, but for description text. TIME_15HOUR is the one case built
	 * from parts: TEXT1, a space, the user's screenName, then TEXT2.
	 */
	private String getDescriptionBySlug(String _slug) {
		return _slug.equalsIgnoreCase("TRAINING_COMPLETED") ?
			getResources().getString(R.string.TRAINING_COMPLETED_TEXT) : _slug.equalsIgnoreCase("TRAINING_WEEK_COMPLETED") ?
			getResources().getString(R.string.TRAINING_WEEK_COMPLETED_TEXT) : _slug.equalsIgnoreCase("TRAINING_SCHEDULE_HALF") ?
			getResources().getString(R.string.TRAINING_SCHEDULE_HALF_TEXT) : _slug.equalsIgnoreCase("TRAINING_SCHEDULE_COMPLETED_5") ?
			getResources().getString(R.string.TRAINING_SCHEDULE_COMPLETED_5_TEXT) : _slug.equalsIgnoreCase("TRAINING_SCHEDULE_COMPLETED_10") ?
			getResources().getString(R.string.TRAINING_SCHEDULE_COMPLETED_10_TEXT) : _slug.equalsIgnoreCase("TRAINING_SCHEDULE_COMPLETED_15") ?
			getResources().getString(R.string.TRAINING_SCHEDULE_COMPLETED_15_TEXT) : _slug.equalsIgnoreCase("TRAINING_SCHEDULE_COMPLETED_20") ?
			getResources().getString(R.string.TRAINING_SCHEDULE_COMPLETED_20_TEXT) : _slug.equalsIgnoreCase("TIME_2_5HOUR") ?
			getResources().getString(R.string.TIME_2_5HOUR_TEXT) : _slug.equalsIgnoreCase("TIME_5HOUR") ?
			getResources().getString(R.string.TIME_5HOUR_TEXT) : _slug.equalsIgnoreCase("TIME_7_5HOUR") ?
			getResources().getString(R.string.TIME_7_5HOUR_TEXT) : _slug.equalsIgnoreCase("TIME_10HOUR") ?
			getResources().getString(R.string.TIME_10HOUR_TEXT) : _slug.equalsIgnoreCase("TIME_15HOUR") ?
			getResources().getString(R.string.TIME_15HOUR_TEXT1) + " " + UserData.getUserData().screenName + getResources().getString(R.string.TIME_15HOUR_TEXT2) : _slug.equalsIgnoreCase("DISTANCE_10KM") ?
			getResources().getString(R.string.DISTANCE_10KM_TEXT) : _slug.equalsIgnoreCase("DISTANCE_50KM") ?
			getResources().getString(R.string.DISTANCE_50KM_TEXT) : _slug.equalsIgnoreCase("DISTANCE_100KM") ?
			getResources().getString(R.string.DISTANCE_100KM_TEXT) : _slug.equalsIgnoreCase("DISTANCE_200KM") ?
			getResources().getString(R.string.DISTANCE_200KM_TEXT) : _slug.equalsIgnoreCase("DISTANCE_350KM") ?
			getResources().getString(R.string.DISTANCE_350KM_TEXT) : _slug.equalsIgnoreCase("SOCIAL_SHARE_FB") ?
			getResources().getString(R.string.SOCIAL_SHARE_FB_TEXT) : _slug.equalsIgnoreCase("SOCIAL_SHARE_TWITTER") ?
			getResources().getString(R.string.SOCIAL_SHARE_TWITTER_TEXT) : "";
	}
	
	/**
	 * Makes a blocking network call, so callers must run it off the UI thread, as the tweet
	 * handler does with its own Thread.
	 */
	private void uploadShareArray(String _slug) {
		SharedPreferences pref = this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
		
		// Falls back to "0" when no user ID has been stored.
		String userID = pref.getString("CurrentID", "0");
		
		// Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost("https://www.app-host.example/rest/updateAchievement.php");
	     
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userid", userID));
			// Sends the slug as a one-element JSON array literal, so "social_share_twitter" goes
			// out as ["social_share_twitter"].
			nameValuePairs.add(new BasicNameValuePair("achievements", "[\"" + _slug + "\"]"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Execute HTTP Post Request
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body for a successful status and throws an
			// HttpResponseException, a ClientProtocolException, for a status of 300 or above,
			// which lands in the first catch.
			final String response = httpclient.execute(httppost, responseHandler);
			Log.d("post", "Achievement response = " + response); 
			// The body must parse as a JSON array; anything else ends in the JSONException branch.
			// Each failure is only logged and never reaches the caller.
			final JSONArray _arr = new JSONArray(response);
			
			if (_arr.length()>0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		} catch (ClientProtocolException e) {
			Log.d("Exception","Client Protocol exception, e: " + e.getLocalizedMessage());
		} catch (IOException e) {
			Log.d("Exception","IO exception");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Sets up the Facebook SDK, callback manager and ShareDialog before any view exists, so they
     * are ready when a cell's Facebook button calls updateFacebook. The cells themselves are built
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menuachievementsdetail);
        

        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
    }
    
	private void updateLogoHeader() {
    	SharedPreferences pref = this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
    	ImageView logoHeader = (ImageView)findViewById(R.id.logoHeader);
    	// The stored Gender flag defaults to true; only an explicit false swaps the logo, and
    	// otherwise the layout's own image stays.
    	if (!pref.getBoolean("Gender", true))
    		logoHeader.setImageResource(R.drawable.male_runner_logo);
    }
    
    /**
     * Appends cells in array order to one horizontal row, so page index equals array index; the
     * share handlers rely on this when they read activeItem. A JSONException stops the loop, and
     * the cells added before it stay on screen.
     */
    @SuppressLint("InflateParams")
    private void updateUI() {
    	// Create horizontal layout
    	LinearLayout _layout = new LinearLayout(this);
    	_layout.setOrientation(LinearLayout.HORIZONTAL);
    	_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	snapScrollView.addView(_layout);
		try {
			// The two loops differ in how they read the slug and in the buttons they wire: only
			// the object branch adds a Twitter handler.
			if (achievementFromSync) {
		    	for (int i=0; i<achievementArray.length(); i++) {
		    		Log.d("Count", "Count: " + i);
		    		String _slug = achievementArray.getString(i);
			    	View cell = getLayoutInflater().inflate(R.layout.cellachievementbig, null);
					final ImageView imageCell = (ImageView)cell.findViewById(R.id.achievementImage);
					
					final TextView textTitle = (TextView)cell.findViewById(R.id.textTitle);
					final TextView textDescription = (TextView)cell.findViewById(R.id.textDescription);
					
					textTitle.setText(getNameBySlug(_slug));
					textDescription.setText(getDescriptionBySlug(_slug));
					
					RelativeLayout _achiLayout = new RelativeLayout(this);
					_achiLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			    	_achiLayout.addView(cell);
				
					_layout.addView(_achiLayout);
					
					// Asset names are built from the slug as given, so "DISTANCE_10KM" loads
					// "DISTANCE_10KM_big.png".
					imageCell.setImageBitmap(getBitmapFromAsset(_slug + "_big.png"));
					
					ImageView facebookButton = (ImageView)cell.findViewById(R.id.achievementFacebook);
					// The click reads snapScrollView.activeItem at click time rather than
					// capturing i, so it shares whatever page is showing.
					facebookButton.setOnClickListener(new View.OnClickListener() {
				           public void onClick(View v) {
				        	   updateFacebook();
				           }
				       });
		    	}
			} else {
		    	for (int i=0; i<achievementArray.length(); i++) {
					JSONObject _obj = achievementArray.getJSONObject(i);
			    	View cell = getLayoutInflater().inflate(R.layout.cellachievementbig, null);
					final ImageView imageCell = (ImageView)cell.findViewById(R.id.achievementImage);
					
					final TextView textTitle = (TextView)cell.findViewById(R.id.textTitle);
					final TextView textDescription = (TextView)cell.findViewById(R.id.textDescription);
					
					textTitle.setText(getNameBySlug(_obj.getString("slug")));
					textDescription.setText(getDescriptionBySlug(_obj.getString("slug")));
					
					
					RelativeLayout _achiLayout = new RelativeLayout(this);
					_achiLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			    	_achiLayout.addView(cell);
				
					_layout.addView(_achiLayout);
					
					imageCell.setImageBitmap(getBitmapFromAsset(_obj.getString("slug") + "_big.png"));
					
					ImageView facebookButton = (ImageView)cell.findViewById(R.id.achievementFacebook);
					facebookButton.setOnClickListener(new View.OnClickListener() {
				           public void onClick(View v) {
				        	   updateFacebook();
				           }
				       });
		
					// The message is built when the button is clicked, again from the active page.
					ImageView tweetButton = (ImageView)cell.findViewById(R.id.achievementTwitter);
					tweetButton.setOnClickListener(new View.OnClickListener() {
				           public void onClick(View v) {
				        	   SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
				        	   String shareString = "";
				        	   if (achievementFromSync) {
					        	   try {
					        		   // Uses the stored Username, or "Anonymous" if none is
					        		   // stored. On JSONException shareString stays empty and the
					        		   // intent is still sent.
					        		   shareString = pref.getString("Username", "Anonymous") + " has unlocked the achievement '" + getNameBySlug(achievementArray.getString(snapScrollView.activeItem)) + "' on Run Trainer! #RunTrainer";
					        	   } catch (JSONException e1) {
					        		   e1.printStackTrace();
					        	   }
				        	   } else {
					        	   try {
					        		   shareString = pref.getString("Username", "Anonymous") + " has unlocked the achievement '" + getNameBySlug(achievementArray.getJSONObject(snapScrollView.activeItem).getString("slug")) + "' on Run Trainer! #RunTrainer";
					        	   } catch (JSONException e1) {
					        		   e1.printStackTrace();
					        	   }		        		   
				        	   }
		
				        	   // A plain-text ACTION_SEND lets the user choose any app that
				        	   // accepts shared text.
				        	   Intent shareIntent =   new Intent(Intent.ACTION_SEND);
				       		   shareIntent.setType("text/plain");
				       		   shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				       		   shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Run Trainer");
				       		   startActivity(shareIntent);
				       		   
				       		   // Runs the upload on a separate thread because it blocks on network
				       		   // I/O. The lowercase slug still names the Twitter achievement,
				       		   // since lookups here ignore case.
				       		   new Thread() { 
									public void run() {
										try {
											uploadShareArray("social_share_twitter");
										} catch (Exception e) {
											Log.e("tag", e.getMessage());
										}
									}
								}.start();
				           }
				       });
		    	}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	// With 5 entries, achievementStart 3 scrolls to the fourth page, while 5 or more skips the
    	// scroll. post defers scrollToPage until the UI queue reaches it, after the new cells have
    	// been added.
    	if (achievementStart<achievementArray.length())
    		snapScrollView.post(new Runnable() {
    			@Override
    			public void run() {
    				snapScrollView.scrollToPage(achievementStart);
    			}
    		});
    }
    
	@Override
	public void onStart() {
		super.onStart();
		
		updateLogoHeader();
		
		// The screen width and entry count are passed to the SnapScrollView constructor.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// onStart runs each time the activity becomes visible again; the null check keeps a return
		// from the background from adding a second scroll view and duplicate cells.
		if (snapScrollView == null) {
			// Create SnapScrollView only once
			snapScrollView = new SnapScrollView(this, achievementArray.length(), width);
			// Registers this activity so that scrolledToPage receives page changes.
			snapScrollView.listener = this;
			snapScrollView.setHorizontalScrollBarEnabled(false);
			snapScrollView.setHorizontalFadingEdgeEnabled(false);
			snapScrollView.setVerticalFadingEdgeEnabled(false);
			
			RelativeLayout eventLayout = (RelativeLayout)findViewById(R.id.scrollViewRun);
			eventLayout.addView(snapScrollView);
			updateUI();
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * If the asset cannot be opened, the error is logged, istr stays null and is passed to
	 * decodeStream as is. The stream is closed only when it was opened.
	 */
	private Bitmap getBitmapFromAsset(String strName)
    {
        AssetManager assetManager = getAssets();

        InputStream istr = null;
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
	 * Returns false at the first subset element missing from superset, and true for an empty
	 * subset.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Called by every cell's Facebook button. It builds the same message as the tweet handler,
	 * falling back to an empty string on JSONException.
	 */
	public void updateFacebook() {
		SharedPreferences pref = this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
 	   	String shareString = "";
 	   	if (achievementFromSync) {
	 	   	try {
	 			shareString = pref.getString("Username", "Anonymous") + " has unlocked the achievement '" + getNameBySlug(achievementArray.getString(snapScrollView.activeItem)) + "' on Run Trainer! #RunTrainer";
	 		} catch (JSONException e1) {
	 			e1.printStackTrace();
	 		}
 	   	} else {
		 	try {
				shareString = pref.getString("Username", "Anonymous") + " has unlocked the achievement '" + getNameBySlug(achievementArray.getJSONObject(snapScrollView.activeItem).getString("slug")) + "' on Run Trainer! #RunTrainer";
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
 	   	}

 	   // When the dialog cannot show link content, nothing happens and no error reaches the user.
 	   if (ShareDialog.canShow(ShareLinkContent.class)) {
 	        ShareLinkContent linkContent = new ShareLinkContent.Builder()
 	                .setContentTitle("Run Trainer")
 	                .setContentDescription(shareString)
 	                .setContentUrl(Uri.parse("http://www.app-host.example/"))
 	                .build();

 	        shareDialog.show(linkContent);
 	    }
	}
	
	
	/**
	 * Results must be forwarded to callbackManager after the superclass call, or the Facebook SDK
	 * never hears how its share dialog ended.
	 */
	@Override
	   public void onActivityResult(int requestCode, int responseCode, Intent data) {
	      super.onActivityResult(requestCode, responseCode, data);
	      callbackManager.onActivityResult(requestCode, responseCode, data);
	   }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);    	
    }
	
	/**
	 * page is zero-based and the counter one-based, so page 0 of 4 entries shows "1 / 4".
	 */
	@Override
	public void scrolledToPage(int page) {
		Log.d("Scrolled", "Did scroll");
		TextView counter = (TextView)findViewById(R.id.achievementCount);
		counter.setText((page + 1) + " / " + (achievementArray.length()));		
		
	}
}
