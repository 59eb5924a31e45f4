/*
 * Runs the main dashboard. Each start wires the menu buttons to their activities, queues the
 * stored avatar picture for loading and triggers RSS parsing. Each resume shows the user's name
 * and, for a registered user, uploads achievements on a background thread. The inner
 * AvatarImageLoader works through a queue one entry at a time: startLoading spawns a thread that
 * fetches the head entry's bitmap and hands it to the UI thread through the shared bmd field, and
 * setImageMainThread masks it, shows it, drops the entry and starts the next load.
 * getAchievementArray turns per-lesson completion flags in preferences into achievement tags, and
 * uploadAchievementArray posts them; a non-empty reply opens the achievement detail screen.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;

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
import org.json.JSONArray;
import org.json.JSONException;

public class MenuDashboard extends Activity {

	public static final String FaceBook_APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Created on the first onStart and reused afterwards, so its queue lasts as long as the
	 * activity does.
	 */
	private AvatarImageLoader loader;
	
	/**
	 * Address of the current RSS item; updateRSS sets it from RSSReader, or to an empty string
	 * when nothing has been parsed.
	 */
	private String rssUrl;
	
	/**
	 * Acts only while the stored Username is still the default "Anonymous", and does nothing for
	 * any other name. It starts RunTrainerActivity in a new task that clears the current one, so
	 * the dashboard is not left behind, and slides the screen from left to right.
	 */
	private void pressedBack() {
		
    	SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
    	String Username = pref.getString("Username","Anonymous");
    	
    	if(Username.equals("Anonymous")) {
			Intent i = new Intent(this, RunTrainerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(i);
	        overridePendingTransition(R.anim.lefttoright_in,R.anim.lefttoright_out);
    	}
		
	}
	
	private void pressedTrainingCentre() {
		Intent i = new Intent(this, MenuMyCoach.class);
        startActivity(i);
		
	}

	/**
	 * The static free-run flag on CurrentRun is set before MenuFreeRun is started, so it is
	 * already true when that activity is created.
	 */
	private void pressedFree() {
		CurrentRun.runIsFreeRun = true;
		Intent i = new Intent(this, MenuFreeRun.class);
        startActivity(i);
		
	}
	private void pressedStats() {
		Intent i = new Intent(this, MenuMyLog.class);
        startActivity(i);	
	}
	
	private void pressedProfile() {
		Intent i = new Intent(this, MenuProfile.class);
        startActivity(i);	
	}
	
	private void pressedInfo() {
		Intent i = new Intent(this, MenuInformation.class);
        startActivity(i);
	}
	
	/**
	 * Only inflates the layout; listeners and data are attached in onStart and onResume, so they
	 * are redone each time the screen comes back.
	 */
	public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.menudashboard);

    	
    }
	/**
	 * The layout's own logo stays unless Gender is stored as false. A missing key reads as true,
	 * so only an explicit false switches to the male runner logo.
	 */
	private void updateLogoHeader() {
		
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		
		ImageView logoHeader = (ImageView)findViewById(R.id.logoHeader);
		if(logoHeader != null && !pref.getBoolean("Gender",true)) {
			logoHeader.setImageResource(R.drawable.male_runner_logo);
		}
		
	}
	
	public void onStart()
	{
		super.onStart();

		Log.d("DEBUG","On start");

		// Gets the music player with this activity; onDestroy unbinds it through the same call.
		MusicPlayer.getMusicPlayer(this);
		
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		// When setupAuto is set, the profile screen opens at once with no transition, and the
		// dashboard setup below still runs underneath it.
		if(pref.getBoolean("setupAuto", false)) {
			pressedProfile();
			overridePendingTransition(0,0);
		}
		
		// The loader is kept across restarts, but every onStart queues the avatar again, so each
		// start reloads it. A load still under way goes on to the new entry by itself.
		if(loader==null) {
			loader = new AvatarImageLoader();
		}
		// Must be read before addImage, because the queue is never empty after it. A non-empty
		// queue means a load thread is already running, so a second thread is started only when
		// the queue was empty.
		boolean loading = loader.loadObjects != null && loader.loadObjects.size() > 0;

		ImageView avatarImage = (ImageView)findViewById(R.id.avatar);
		// Uses the stored picture address, or a default avatar address when none is stored.
		loader.addImage(avatarImage, pref.getString("userPicture","http://www.fitness-service.example/avatar/reviewerAvatar.png"), false);

		if(!loading) {
			loader.startLoading();
		}
		RSSReader.ParseXML(this);
		
		
		TextView coach = (TextView)findViewById(R.id.trainingCentreButton);
		// Listeners are set again on every start; each setOnClickListener call replaces the
		// earlier listener rather than adding one.
		coach.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	pressedTrainingCentre();
	        }
	     });
		
	    TextView settings = (TextView)findViewById(R.id.settingsButton);
	    settings.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
            	// Anonymous users get a cancelable dialog whose one button closes it and opens
            	// registration; registered users go straight to achievements.
            	if(UserData.isAnonymous) {

        			AlertDialog.Builder alt_bld = new AlertDialog.Builder(MenuDashboard.this);
        			alt_bld.setMessage(getString(R.string.ANON_MSG_FEATURE))
        			.setCancelable(true)
        			.setPositiveButton(getString(R.string.ANON_REGISTER), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        					Intent i = new Intent(MenuDashboard.this, MenuRegister.class);
        					startActivity(i);
        				}
        			});
        			AlertDialog alert = alt_bld.create();
        			alert.setTitle(R.string.ANON_TITLE);
        			alert.setIcon(R.drawable.icon);
        			alert.show();
            		
	            }else {
                    Intent i = new Intent(MenuDashboard.this, MenuAchievements.class);
                    startActivity(i);
	            }
	        }
	    });
	    
	    TextView freerun = (TextView)findViewById(R.id.freeRunButton);
	    freerun.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	pressedFree();
	        }
	     });
	    TextView log = (TextView)findViewById(R.id.statisticsButton);
	    log.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	pressedStats();
	        }
	     });
	    
	    ImageButton info = (ImageButton)findViewById(R.id.infoButton);
	    info.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	pressedInfo();
	        }
	     });
	    
	    ImageView profile = (ImageView)findViewById(R.id.avatarImage);
	    profile.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	pressedProfile();
	        }
	     });
	    
	}
	/**
	 * When parsedXML is true, copies the current item from RSSReader's static fields. Otherwise it
	 * blanks the title, message and url but leaves the image view as it was.
	 */
	void updateRSS(){
		
		TextView rssTitle = (TextView)findViewById(R.id.rssTitle);
		TextView rssMsg = (TextView)findViewById(R.id.rssMsg);
		ImageView rssImage = (ImageView)findViewById(R.id.rssImage);
		
		if(RSSReader.parsedXML){
			rssTitle.setText(RSSReader.rssTitle);
			rssMsg.setText(RSSReader.rssMsg);
			rssImage.setImageBitmap(RSSReader.rssImage);
			rssUrl = RSSReader.rssUrl;
		
		}else{
			rssTitle.setText("");
			rssMsg.setText("");
			rssUrl = "";
		}
		
	}
	/**
	 * Runs on every resume, so changes made on other screens show when the user comes back.
	 */
	public void onResume()
	{
		super.onResume();
		updateLogoHeader();
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		
		TextView nameText = (TextView)findViewById(R.id.nameText);
		if(nameText != null) {
			if(!UserData.isAnonymous){
				// Passes the stored CurrentID, or "0" when it is missing, before screenName is
				// read from UserData.
				UserData.getUserData(this, pref.getString("CurrentID", "0"));
				nameText.setText(UserData.getUserData().screenName); 
				// A null or empty screen name falls back to the stored Username.
				if(UserData.getUserData().screenName == null || UserData.getUserData().screenName.equalsIgnoreCase("")) {
					nameText.setText(pref.getString("Username", "Anonymous"));
				}
				// The upload does network I/O, so it runs on its own thread; a new thread starts
				// on each resume of a registered user.
				new Thread(new Runnable() {
					@Override
					public void run() {
						uploadAchievementArray();
					}
				}).start();
			}else{
				nameText.setText("Anonymous"); 
			}
		}
	}
	
    public void onDestroy()
    {
    	super.onDestroy();
    	// Pairs with the getMusicPlayer(this) call in onStart by unbinding this activity from the
    	// player's service.
    	MusicPlayer.getMusicPlayer(this).unbindService(this);
		Log.d("DEBUG","Destroying Dashboard");
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Handles only the first back press, and only for the default Anonymous username; that
		// press is consumed, so the activity is not simply finished. Other keys and names go to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
			SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
        	String Username = pref.getString("Username","Anonymous");
        	
        	if(Username.equals("Anonymous")) {
        		pressedBack();
        		return true;
        	}
        } 
		
        return super.onKeyDown(keyCode, event);
        
    }
	
	/**
	 * Serial image queue consumed from the front. The background thread passes each bitmap to the
	 * UI thread through bmd, and this handoff relies on each new load starting only after
	 * setImageMainThread has used and cleared bmd.
	 */
	public class AvatarImageLoader
	{
		/**
		 * Pending entries, created lazily by addImage; the entry at index 0 is the one being
		 * loaded.
		 */
		public ArrayList<NewsImageObject> loadObjects;
		public class NewsImageObject
		{
    		ImageView newsImageView;
    		String imageURL;
    		boolean hasToCrop;
		}

		/**
		 * Fetches bitmaps by address; created on the first addImage with the activity as its
		 * context.
		 */
		ImageLoader loader;
		Bitmap bmd;
		
		public void addImage(ImageView _newsImage, String _url, boolean _hasToCrop)
		{
			if(loadObjects==null) {
				loadObjects = new ArrayList<NewsImageObject>();
			}
			if(loader==null) {
				loader= new ImageLoader(MenuDashboard.this);
			}
			
			// A stored value of the literal text "null", in any case, queues nothing, so
			// startLoading finds nothing to do if the queue was empty.
			if(_url.equalsIgnoreCase("null") == false){
				NewsImageObject _obj = new NewsImageObject();
				_obj.newsImageView = _newsImage;
				_obj.imageURL = _url;
				_obj.hasToCrop = _hasToCrop;
				loadObjects.add(_obj);
			}
		}
		/**
		 * Runs on the UI thread. Builds a bitmap the size of the mask, scales the picture to that
		 * size and draws the mask over it with DST_IN, which keeps each picture pixel only as far
		 * as the mask pixel at that spot is opaque.
		 */
		private void setImageMainThread()
		{
			if(loadObjects.size()>0)
			{

				// Cut the loaded bitmap to the shape of the avatar mask
				Bitmap mask = BitmapFactory.decodeResource(getResources(),R.drawable.avatar_mask1);
				Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
				bmd = Bitmap.createScaledBitmap(bmd, mask.getWidth(), mask.getHeight(), true);
				
				
				Canvas mCanvas = new Canvas(result);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

				mCanvas.drawBitmap(bmd, 0, 0, null);
				mCanvas.drawBitmap(mask, 0, 0, paint);
				paint.setXfermode(null);
				
				// Makes the container visible, then scales it from 0 to full size around its
				// centre. The animation lasts 500 ms, starts after a 500 ms delay and overshoots
				// slightly.
				RelativeLayout layoutAvatar = (RelativeLayout)findViewById(R.id.layoutAvatar);
				layoutAvatar.setVisibility(View.VISIBLE);

				ScaleAnimation _tAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				_tAnim.setInterpolator(new OvershootInterpolator(0.9f));
				_tAnim.setDuration(500);
				_tAnim.setStartOffset(500);


				layoutAvatar.startAnimation(_tAnim);


				Log.d("DEBUG", "loading Avatar");
				// The head entry is filled and removed before the next load starts, so the next
				// thread reads the following entry at index 0.
				loadObjects.get(0).newsImageView.setImageBitmap(result);
				loadObjects.remove(0);			
				
								
				bmd = null;
				if(loadObjects.size()>0)
				{
					startLoading();
				}
			}
		}
		/**
		 * Runs on a worker thread. If the head entry's address yields no bitmap, the bundled
		 * default avatar is decoded instead, so a failed fetch still shows a picture; in both
		 * cases setImageMainThread is posted to the UI thread.
		 */
		private void loadImageBackground()
		{
			if(loadObjects.size()>0)
			{

				bmd = loader.getBitmap(loadObjects.get(0).imageURL);
				Log.d("DEBUG", "URL "+loadObjects.get(0).imageURL);
				if(bmd!=null)
				{
					Log.d("DEBUG", "Loading Default v3");
					if(loadObjects.size()>0)
					{
						MenuDashboard.this.runOnUiThread(new Runnable() {
						    public void run() {
						    	setImageMainThread();
						    }
						});
					}
					
				}
				else
				{
					bmd = BitmapFactory.decodeResource(getResources(),R.drawable.default_avatar);
					Log.d("DEBUG", "Loading Default v1");
					if(bmd!=null)
					{
						Log.d("DEBUG", "Loading Default v2");
						if(loadObjects.size()>0)
						{
							MenuDashboard.this.runOnUiThread(new Runnable() {
							    public void run() {
							    	setImageMainThread();
							    }
							});
						}
					}
				}
			}
		}
		/**
		 * Starts a worker thread only when the queue exists and has entries; otherwise the call
		 * does nothing.
		 */
		public void startLoading()
		{
			
			if(!(loadObjects==null)&&loadObjects.size()>0)
			{
				new Thread(new Runnable() {
					public void run() {
						loadImageBackground();
					}
				  }).start();
			}
		}
	}
	
	/**
	 * Reads completion flags from a preferences file named after the user ID and returns tags in
	 * the order they are found. The 5K, 10K, 15K and 20K programs are scanned in turn, 30 lessons
	 * each. The training, week and half tags are shared across programs, and each program adds its
	 * own completed tag only if all 30 of its lessons are set. Example: if only 5K lessons 1 to 15
	 * are done, the result is training_completed at lesson 1, training_week_completed at lesson 3
	 * and training_schedule_half at lesson 15.
	 */
	private JSONArray getAchievementArray() {
		JSONArray _arr = new JSONArray();
		
		SharedPreferences pref = getSharedPreferences("RunTrainer_Ran_" + UserData.getUserData().userID, MODE_PRIVATE);
		boolean finishedTraining = false;
		boolean finishedWeek = false;
		boolean finishedLesson1 = false;
		boolean finishedLesson2 = false;
		boolean finishedLesson3 = false;
		boolean finishedHalf = false;
        // Any lesson not done clears it.
        boolean finishedFull = true;
		// 5K
		for(int i=1;i<=30;i++) {

			String _lesson = "Lesson "+i;
			if(i < 10) {
				_lesson = "Lesson 0"+i;
			}
			
			// Three lessons a week, so the week number is (i-1)/3+1 in integer division: i=1 gives
			// "0 KM to 5 KM - 1 - Lesson 01", i=3 gives "... - 1 - Lesson 03" and i=30 gives
			// "... - 10 - Lesson 30". Stored keys must match exactly or lessons read as not done.
			String _id = "0 KM to 5 KM - "+(((i-1)/3)+1)+" - "+_lesson;
			if(pref.getBoolean(_id, false)) {
				if(!finishedTraining) {
					_arr.put("training_completed");
					finishedTraining = true;
				}
				if(!finishedWeek) {
					// A week counts only when its three lessons are all done in a row. The week's
					// first lesson clears the later flags and any undone lesson clears all three,
					// so lessons 3k+1 to 3k+3 must all be set.
					switch((i-1)%3) {
					case 0: finishedLesson1 = true; finishedLesson2=false; finishedLesson3=false; break;
					case 1: finishedLesson2 = true; finishedLesson3=false; break;
					case 2: finishedLesson3 = true; break;
					}
					if(finishedLesson1 && finishedLesson2 && finishedLesson3) {
						finishedWeek = true;
						_arr.put("training_week_completed");
					}
				}
				if(!finishedHalf) {
					// Reached only when lesson 15 is done and no earlier lesson of the same
					// program was missed.
					if(i == 15 && finishedFull) {
						finishedHalf = true;
						_arr.put("training_schedule_half");
					}
				}
			}else {
                finishedFull = false;
				finishedLesson1 = false;
				finishedLesson2 = false;
				finishedLesson3 = false;
			}
		}
        if(finishedFull) {
            _arr.put("training_schedule_completed_5");
        }
		//10K
        finishedFull = true;
		for(int i=1;i<=30;i++) {

			String _lesson = "Lesson "+i;
			if(i < 10) {
				_lesson = "Lesson 0"+i;
			}
			
			String _id = "5 KM to 10 KM - "+(((i-1)/3)+1)+" - "+_lesson;
			if(pref.getBoolean(_id, false)) {
				if(!finishedTraining) {
					_arr.put("training_completed");
					finishedTraining = true;
				}
				if(!finishedWeek) {
					switch((i-1)%3) {
					case 0: finishedLesson1 = true; finishedLesson2=false; finishedLesson3=false; break;
					case 1: finishedLesson2 = true; finishedLesson3=false; break;
					case 2: finishedLesson3 = true; break;
					}
					if(finishedLesson1 && finishedLesson2 && finishedLesson3) {
						finishedWeek = true;
						_arr.put("training_week_completed");
					}
				}
                if(!finishedHalf) {
                    if(i == 15 && finishedFull) {
                        finishedHalf = true;
                        _arr.put("training_schedule_half");
                    }
                }
			}else {
                finishedFull = false;
				finishedLesson1 = false;
				finishedLesson2 = false;
				finishedLesson3 = false;
			}
		}
        if(finishedFull) {
            _arr.put("training_schedule_completed_10");
        }
		
		//15K
        finishedFull = true;
		for(int i=1;i<=30;i++) {

			String _lesson = "Lesson "+i;
			if(i < 10) {
				_lesson = "Lesson 0"+i;
			}
			
			String _id = "10 KM to 15 KM - "+(((i-1)/3)+1)+" - "+_lesson;
			if(pref.getBoolean(_id, false)) {
				if(!finishedTraining) {
					_arr.put("training_completed");
					finishedTraining = true;
				}
				if(!finishedWeek) {
					switch((i-1)%3) {
					case 0: finishedLesson1 = true; finishedLesson2=false; finishedLesson3=false; break;
					case 1: finishedLesson2 = true; finishedLesson3=false; break;
					case 2: finishedLesson3 = true; break;
					}
					if(finishedLesson1 && finishedLesson2 && finishedLesson3) {
						finishedWeek = true;
						_arr.put("training_week_completed");
					}
				}
                if(!finishedHalf) {
                    if(i == 15 && finishedFull) {
                        finishedHalf = true;
                        _arr.put("training_schedule_half");
                    }
                }
			}else {
                finishedFull = false;
				finishedLesson1 = false;
				finishedLesson2 = false;
				finishedLesson3 = false;
			}
		}
        if(finishedFull) {
            _arr.put("training_schedule_completed_15");
        }
		
		//20K
        finishedFull = true;
		for(int i=1;i<=30;i++) {

			String _lesson = "Lesson "+i;
			if(i < 10) {
				_lesson = "Lesson 0"+i;
			}
			
			String _id = "15 KM to 20 KM - "+(((i-1)/3)+1)+" - "+_lesson;
			if(pref.getBoolean(_id, false)) {
				if(!finishedTraining) {
					_arr.put("training_completed");
					finishedTraining = true;
				}
				if(!finishedWeek) {
					switch((i-1)%3) {
					case 0: finishedLesson1 = true; finishedLesson2=false; finishedLesson3=false; break;
					case 1: finishedLesson2 = true; finishedLesson3=false; break;
					case 2: finishedLesson3 = true; break;
					}
					if(finishedLesson1 && finishedLesson2 && finishedLesson3) {
						finishedWeek = true;
						_arr.put("training_week_completed");
					}
				}
                if(!finishedHalf) {
                    if(i == 15 && finishedFull) {
                        finishedHalf = true;
                        _arr.put("training_schedule_half");
                    }
                }
			}else {
                finishedFull = false;
				finishedLesson1 = false;
				finishedLesson2 = false;
				finishedLesson3 = false;
			}
		}
        if(finishedFull) {
            _arr.put("training_schedule_completed_20");
        }
		
		return _arr;
	}
	
	/**
	 * Runs on a worker thread started from onResume and posts the user ID and the achievement list
	 * as form fields. A reply status of 300 or more makes BasicResponseHandler throw into the
	 * ClientProtocolException branch, and a body that is not a JSON array goes to the
	 * JSONException branch. Each call makes its own client and shuts its connections down in
	 * finally.
	 */
	private void uploadAchievementArray() {
			
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost("https://www.fitness-service.example/rest/updateAchievement.php");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			nameValuePairs.add(new BasicNameValuePair("userid", pref.getString("CurrentID", "0")));
			nameValuePairs.add(new BasicNameValuePair("achievements", getAchievementArray().toString()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost, responseHandler);
			
			
			Log.d("post", "response = " + responseBody);

			final JSONArray _arr = new JSONArray(responseBody);
			
			// On the UI thread, a non-empty reply is handed to MenuAchievementsDetail through its
			// static fields, starting at index 0 and marked as coming from a sync, and that screen
			// is opened. An empty array does nothing.
			if(_arr.length() > 0) {
				
				runOnUiThread(new Runnable() {
					public void run() {
						MenuAchievementsDetail.achievementArray = _arr;
						MenuAchievementsDetail.achievementStart = 0;
						MenuAchievementsDetail.achievementFromSync = true;
				        Intent i = new Intent(MenuDashboard.this, MenuAchievementsDetail.class);
				        startActivity(i);
					}
				});
			}
			
		} catch (ClientProtocolException e) {
			Log.d("Exception","Client Protocol exception, e: "+ e.getLocalizedMessage());
		} catch (IOException e) {
			Log.d("Exception","IO exception");
		
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		
	}
}
