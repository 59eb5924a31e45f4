/*
 * Shows the setup screen before a run, either a free run or a run built from steps. In free-run
 * mode it offers trainer feedback settings (on or off, distance or time, a total and an interval).
 * These are read from the "RunTrainer" shared preferences, written back there and copied into
 * static CurrentRun fields. Otherwise it lists the names of the current training's steps. A Timer
 * started in onStart and cancelled in onStop polls MusicPlayer every 100 ms to show the current
 * track and play state, while the buttons call the player through MusicPlayer.mpInterface. The
 * start button saves the trainer values and opens MenuLoadingGPS.
 */
package com.velravia.RunTrainer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.velravia.RunTrainer.RunXMLData.Step;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * As a ListActivity, the step names reach the layout's list through setListAdapter in
 * backgroundProcess.
 */
public class MenuFreeRun extends ListActivity {

	/**
	 * Step names last built by backgroundProcess; the adapter is given this same list object.
	 */
	private ArrayList<String> stepList;
	/**
	 * Created anew in each onStart and cancelled in onStop, so polling runs only between those two
	 * calls.
	 */
	private Timer musicTimer;
	private TextView songText;
	private TextView artistText;
	private ImageButton playButton;
	/**
	 * Playlist index whose title and artist are on screen. The start value -1 matches no index, so
	 * the first poll tick with a non-empty playlist always loads the metadata.
	 */
	private int currentPos = -1;

	/**
	 * Each of the three player buttons does nothing while the playlist is empty, and a
	 * RemoteException from the player interface is only printed.
	 */
	private void pressedPrevious() {
		if (MusicPlayer.getMusicPlayer(MenuFreeRun.this).getPlayList().size() > 0) {
			try {
				MusicPlayer.mpInterface.skipBack();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same guard as pressedPrevious, moving forward instead; the poll in onStart updates the shown
	 * title once the position changes.
	 */
	private void pressedNext() {
		if (MusicPlayer.getMusicPlayer(MenuFreeRun.this).getPlayList().size() > 0) {
			try {
				MusicPlayer.mpInterface.skipForward();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With a song loaded the call goes to pause(), and the icon is then chosen from isPaused(), so
	 * it shows whatever state pause() left. With no song loaded it starts the file at the player's
	 * current position and passes that playlist entry's path. In that case the icon is left to the
	 * music poll.
	 */
	private void pressedPlayPause() {
		if (MusicPlayer.getMusicPlayer(MenuFreeRun.this).getPlayList().size() > 0) {
			try {
				if (MusicPlayer.mpInterface.getLoadedSong()) {
					MusicPlayer.mpInterface.pause();

					if (MusicPlayer.mpInterface.isPaused()) {
						playButton.setBackgroundResource(R.drawable.music_play);
					} else {
						playButton.setBackgroundResource(R.drawable.music_pause);
					}
				} else {
					MusicPlayer.mpInterface.playFile(MusicPlayer.mpInterface.getPosition(),
							MusicPlayer.getMusicPlayer(MenuFreeRun.this).getPlayList().get(MusicPlayer.mpInterface.getPosition()).path);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only in free-run mode are the two fields read, normalized and saved before MenuLoadingGPS
	 * opens; for a stepped run the activity opens directly. Here only negative numbers are
	 * replaced by the defaults, so a typed 0 is stored as 0.
	 */
	private void pressedStartTraining() {
		if (CurrentRun.runIsFreeRun) {
			// Tells MenuLoadingGPS, through its static flag, that the coming run is a free run.
			MenuLoadingGPS.isFreeRun = true;

			SharedPreferences pref = this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			EditText editTextDistanceTime = (EditText) this.findViewById(R.id.editTextTrainerDistanceTime);
			EditText editTextInterval = (EditText) this.findViewById(R.id.editTextTrainerInterval);

			// trainerType holds "KM" or "Time" as written by the type buttons; a missing key
			// counts as KM, and the match ignores case.
			if (pref.getString("trainerType", "KM").equalsIgnoreCase("KM")) {
				// Fields without a digit (empty, or a lone "." or "-") are filled with defaults first,
				// so the parse below always has a number to read.
				if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
					editTextDistanceTime.setText("5");
				}
				if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
					editTextInterval.setText("500");
				}
				// "%.2f" writes in the default locale, which can give "5,00". The comma is turned
				// into a dot so parseFloat reads 5.0.
				float distance = Float.parseFloat(editTextDistanceTime.getEditableText().toString().replace(",", "."));
				// Example: a distance field "" and an interval "-20" become "5" and -20. The
				// negative interval then falls to 500, so 5.0 and 500 are stored.
				int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
				if (distance < 0.0f) {
					distance = 5.0f;
				}
				if (interval < 0) {
					interval = 500;
				}
				// Written both to preferences and to CurrentRun, so the static fields match what
				// is stored.
				editor.putFloat("trainerDistance", distance);
				editor.putInt("trainerDistanceInterval", interval);
				CurrentRun.proTotal = distance;
				CurrentRun.proInterval = interval;
			} else {
				// Time mode reads both fields as whole numbers, with defaults of 60 for the total
				// and 10 for the interval. Example: "90" and "" give time 90 and interval 10.
				if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
					editTextDistanceTime.setText("60");
				}
				if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
					editTextInterval.setText("10");
				}
				int time = Integer.parseInt(editTextDistanceTime.getEditableText().toString());
				int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
				if (time < 0) {
					time = 60;
				}
				if (interval < 0) {
					interval = 10;
				}
				editor.putInt("trainerTime", time);
				editor.putInt("trainerTimeInterval", interval);
				CurrentRun.proTotal = time;
				CurrentRun.proInterval = interval;
			}
			// commit writes synchronously, so the values are stored before the next activity
			// starts.
			editor.commit();
		}

		Intent i = new Intent(this, MenuLoadingGPS.class);
		startActivity(i);
	}

	private void pressedEdit() {
		Intent i = new Intent(this, MusicPicker.class);
		startActivity(i);
	}

	/**
	 * Stops playback when the screen is left with back. Any exception is ignored, including a
	 * NullPointerException when mpInterface is null.
	 */
	private void pressedBack() {
		try{
			MusicPlayer.mpInterface.stop();
		}catch(Exception e){}
	}

	/**
	 * Log tag for the Wearable connection callbacks and message results.
	 */
	private String TAG = "RunTrainer";
	/**
	 * Built and connected in onCreate and disconnected in onDestroy; sendMessage and getNodes both
	 * go through it.
	 */
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Connects the Wearable client, whose callbacks only log, and sets up the pro-feature views.
	 * Views that depend on run mode or playback are set up in onStart instead, which runs each
	 * time the screen becomes visible.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menufreerun);

		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				Log.d(TAG, "onConnected: " + connectionHint);
			}

			@Override
			public void onConnectionSuspended(int cause) {
				Log.d(TAG, "onConnectionSuspended: " + cause);
			}
		}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				Log.d(TAG, "onConnectionFailed: " + result);
			}
		}).addApi(Wearable.API).build();

		// connect() returns at once; the outcome only reaches the log through the callbacks above.
		mGoogleApiClient.connect();

		// Set views
		RelativeLayout layoutBuyPro = (RelativeLayout) this.findViewById(R.id.layoutBuyPro);
		// Having a listener makes the buy-pro area take the click itself, and the click is only
		// logged.
		layoutBuyPro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("DEBUG", "Captured!");
			}
		});

		// Set Pro Button
		ImageView buttonFeatures = (ImageView) this.findViewById(R.id.imageProButton);
		buttonFeatures.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MenuFreeRun.this, MenuProRun.class);
				startActivity(i);
			}
		});

		// Set bounce
		ImageView proArrow = (ImageView) this.findViewById(R.id.imageProArrow);
		// REVERSE with INFINITE repeats makes the arrow bounce back and forth for as long as it is
		// shown.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.arrowbounce);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		proArrow.setAnimation(animation);

		SharedPreferences pref = this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
		// Non-pro users are sent to MenuProRun once. seenFeatures is committed before
		// startActivity, so later launches skip the jump. For pro users the buy banner is hidden
		// here, and onStart sets its visibility again from the same preference.
		if (pref.getBoolean("proTrainer", false) == false) {
			// Show features on first occurence
			if (pref.getBoolean("seenFeatures", false) == false) {
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("seenFeatures", true);
				edit.commit();
				Intent i = new Intent(this, MenuProRun.class);
				startActivity(i);
			}
		} else {
			layoutBuyPro.setVisibility(View.GONE);
		}
	}

	/**
	 * A first back press (repeat count 0) stops the music, then super handles the key as usual.
	 * dispatchKeyEvent sees the same key before this method and saves the fields.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			pressedBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The layout's own logo stays unless Gender is stored as false, which swaps in the male runner
	 * logo; a missing key counts as true.
	 */
	private void updateLogoHeader() {
		SharedPreferences pref = this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
		ImageView logoHeader = (ImageView) this.findViewById(R.id.logoHeader);
		if (pref.getBoolean("Gender", true) == false) {
			logoHeader.setImageResource(R.drawable.male_runner_logo);
		}
	}

	/**
	 * Called from a worker thread. It reads the current training's step names there and builds the
	 * adapter only on the UI thread, since views must be changed from that thread. Any exception
	 * here, such as a NullPointerException when CurrentRun.currentTraining is null, ends in the
	 * caller's empty catch and leaves the list as it was.
	 */
	public void backgroundProcess() {

		// onStart and onResume both run this at once, so each run fills a list of its own
		final ArrayList<String> stepList = new ArrayList<String>();

		for (Step s : CurrentRun.currentTraining.stepList) {
			stepList.add(s.stepName);
		}
		// The field takes the newest list, and the Runnable below captures the local, so it shows
		// exactly the list this call built.
		this.stepList = stepList;

		// Show the step list on the UI thread
		this.runOnUiThread(new Runnable() {
			public void run() {
				StepAdapter adapter = new StepAdapter(MenuFreeRun.this, R.layout.cellmylog, stepList);
				setListAdapter(adapter);
			}
		});

	}

	/**
	 * Repeats onStart's mode check. A free run hides the step list and names the run "Free Run".
	 * Otherwise a non-empty runType loads the steps on a new thread, and a null or empty runType
	 * closes the screen.
	 */
	public void onResume() {
		super.onResume();
		if (CurrentRun.runIsFreeRun) {
			View x = this.findViewById(R.id.listLayout);
			x.setVisibility(View.GONE);
			CurrentRun.runType = "Free Run";

		} else {
			if (CurrentRun.runType != null) {
				if (!CurrentRun.runType.equalsIgnoreCase("")) {
					// Launch thread
					new Thread() {
						public void run() {
							try {
								// The empty catch around this call drops any exception from
								// backgroundProcess.
								MenuFreeRun.this.backgroundProcess();
							} catch (Exception e) {
							}
						}
					}.start();
				} else {
					this.finish();
				}
			} else {
				this.finish();
			}
		}
	}

	/**
	 * Runs from onStart in free-run mode. It wires the feedback and type buttons, restores their
	 * state and the two fields from preferences, copies the stored values into CurrentRun and adds
	 * save handlers to both fields. Selection is shown by alpha: 1.0 for the chosen button and 0.3
	 * for the other, with the details block also at 0.3 while feedback is off.
	 */
	private void initializeProButtons() {
		SharedPreferences pref = this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
		final TextView buttonFeedbackOn = (TextView) this.findViewById(R.id.buttonTrainerFeedbackOn);
		final TextView buttonFeedbackOff = (TextView) this.findViewById(R.id.buttonTrainerFeedbackOff);
		final TextView buttonTypeKM = (TextView) this.findViewById(R.id.buttonTrainerTypeKM);
		final TextView buttonTypeTime = (TextView) this.findViewById(R.id.buttonTrainerTypeTime);
		final RelativeLayout layoutDetails = (RelativeLayout) this.findViewById(R.id.layoutTrainerDetail);
		final EditText editTextDistanceTime = (EditText) this.findViewById(R.id.editTextTrainerDistanceTime);
		final EditText editTextInterval = (EditText) this.findViewById(R.id.editTextTrainerInterval);
		final TextView textDistanceTime = (TextView) this.findViewById(R.id.textTrainerDistanceTimeType);
		final TextView textInterval = (TextView) this.findViewById(R.id.textTrainerIntervalType);

		// Feedback on stores the choice and makes the type buttons clickable and the fields
		// editable again. setFocusableInTouchMode(true) also makes a view focusable, which undoes
		// the setFocusable(false) of the off state.
		buttonFeedbackOn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonFeedbackOn.setAlpha(1.0f);
				buttonFeedbackOff.setAlpha(0.3f);
				CurrentRun.proFeedback = true;
				SharedPreferences pref = MenuFreeRun.this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("trainerFeedback", true);
				editor.commit();
				RelativeLayout layoutDetails = (RelativeLayout) MenuFreeRun.this.findViewById(R.id.layoutTrainerDetail);
				layoutDetails.setAlpha(1.0f);

				buttonTypeKM.setClickable(true);
				buttonTypeTime.setClickable(true);

				EditText editTextDistanceTime = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerDistanceTime);
				EditText editTextInterval = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerInterval);
				editTextDistanceTime.setFocusableInTouchMode(true);
				editTextInterval.setFocusableInTouchMode(true);
				editTextDistanceTime.setEnabled(true);
				editTextInterval.setEnabled(true);
			}

		});

		// Feedback off dims the details and blocks the type buttons and fields; the stored totals
		// and intervals are left untouched.
		buttonFeedbackOff.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonFeedbackOn.setAlpha(0.3f);
				buttonFeedbackOff.setAlpha(1.0f);
				CurrentRun.proFeedback = false;
				SharedPreferences pref = MenuFreeRun.this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("trainerFeedback", false);
				editor.commit();
				RelativeLayout layoutDetails = (RelativeLayout) MenuFreeRun.this.findViewById(R.id.layoutTrainerDetail);
				layoutDetails.setAlpha(0.3f);

				buttonTypeKM.setClickable(false);
				buttonTypeTime.setClickable(false);

				EditText editTextDistanceTime = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerDistanceTime);
				EditText editTextInterval = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerInterval);
				editTextDistanceTime.setFocusable(false);
				editTextInterval.setFocusable(false);
				editTextDistanceTime.setEnabled(false);
				editTextInterval.setEnabled(false);
			}
		});

		// Switching to distance stores "KM" and reloads both fields from the stored distance
		// values, overwriting whatever is typed. Labels and defaults follow settingMeasure: the
		// miles labels with 5.00 and 880, otherwise the km labels with 10.00 and 500.
		buttonTypeKM.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonTypeKM.setAlpha(1.0f);
				buttonTypeTime.setAlpha(0.3f);
				SharedPreferences pref = MenuFreeRun.this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("trainerType", "KM");
				editor.commit();
				CurrentRun.proDistance = true;
				TextView textDistanceTime = (TextView) MenuFreeRun.this.findViewById(R.id.textTrainerDistanceTimeType);
				TextView textInterval = (TextView) MenuFreeRun.this.findViewById(R.id.textTrainerIntervalType);
				EditText editTextDistanceTime = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerDistanceTime);
				EditText editTextInterval = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerInterval);
				// Decimal input lets a distance such as 2.5 be typed. The time button sets signed
				// whole numbers instead; the interval field's input type is not changed by either
				// button.
				editTextDistanceTime.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
				if (pref.getString("settingMeasure", MenuFreeRun.this.getString(R.string.MEASURE_DIST_KM)).equals(
						MenuFreeRun.this.getString(R.string.MEASURE_DIST_MILES))) {
					textDistanceTime.setText(MenuFreeRun.this.getResources().getString(R.string.PRO_TRAINER_DISTANCE_MILES));
					textInterval.setText(MenuFreeRun.this.getResources().getString(R.string.PRO_TRAINER_INTERVAL_YARDS));
					// A stored 5.0 is shown as "5.00" by "%.2f".
					editTextDistanceTime.setText(String.format("%.2f", pref.getFloat("trainerDistance", 5.0f)) + "");
					editTextInterval.setText(pref.getInt("trainerDistanceInterval", 880) + "");
				} else {
					textDistanceTime.setText(MenuFreeRun.this.getResources().getString(R.string.PRO_TRAINER_DISTANCE_KM));
					textInterval.setText(MenuFreeRun.this.getResources().getString(R.string.PRO_TRAINER_INTERVAL_METERS));
					editTextDistanceTime.setText(String.format("%.2f", pref.getFloat("trainerDistance", 10.0f)) + "");
					editTextInterval.setText(pref.getInt("trainerDistanceInterval", 500) + "");
				}
			}
		});

		// Switching to time stores "Time" and loads the stored time total and interval, with
		// defaults of 60 and 10.
		buttonTypeTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonTypeKM.setAlpha(0.3f);
				buttonTypeTime.setAlpha(1.0f);
				SharedPreferences pref = MenuFreeRun.this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("trainerType", "Time");
				editor.commit();
				CurrentRun.proDistance = false;
				TextView textDistanceTime = (TextView) MenuFreeRun.this.findViewById(R.id.textTrainerDistanceTimeType);
				TextView textInterval = (TextView) MenuFreeRun.this.findViewById(R.id.textTrainerIntervalType);
				
				textDistanceTime.setText(MenuFreeRun.this.getResources().getString(R.string.PRO_TRAINER_TIME_MINS));
				textInterval.setText(MenuFreeRun.this.getResources().getString(R.string.PRO_TRAINER_INTERVAL_MINUTE));
				
				EditText editTextDistanceTime = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerDistanceTime);
				EditText editTextInterval = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerInterval);
				// Signed input allows a minus sign, so a negative total can be typed; the save
				// handlers replace any value at or below zero.
				editTextDistanceTime.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
				editTextDistanceTime.setText(pref.getInt("trainerTime", 60) + "");
				editTextInterval.setText(pref.getInt("trainerTimeInterval", 10) + "");
			}
		});

		// These setClickable and setFocusable calls must come after the setOnClickListener calls
		// above. Setting a click listener makes a view clickable, so disabling the type buttons
		// earlier would be undone.
		if (pref.getBoolean("trainerFeedback", false) == true) {
			// Restoring the screen also resets CurrentRun.proFeedback to the stored choice, which
			// defaults to off.
			CurrentRun.proFeedback = true;
			buttonFeedbackOn.setAlpha(1.0f);
			buttonFeedbackOff.setAlpha(0.3f);
			layoutDetails.setAlpha(1.0f);

			buttonTypeKM.setClickable(true);
			buttonTypeTime.setClickable(true);

			editTextDistanceTime.setEnabled(true);
			editTextInterval.setEnabled(true);
			editTextDistanceTime.setFocusableInTouchMode(true);
			editTextInterval.setFocusableInTouchMode(true);

		} else {
			CurrentRun.proFeedback = false;
			buttonFeedbackOn.setAlpha(0.3f);
			buttonFeedbackOff.setAlpha(1.0f);
			layoutDetails.setAlpha(0.3f);

			buttonTypeKM.setClickable(false);
			buttonTypeTime.setClickable(false);

			editTextDistanceTime.setEnabled(false);
			editTextInterval.setEnabled(false);
			editTextDistanceTime.setFocusable(false);
			editTextInterval.setFocusable(false);

		}

		// Restores the type and the fields and copies the stored totals into CurrentRun, so the
		// trainer values are set even if no field is ever edited.
		if (pref.getString("trainerType", "KM").equalsIgnoreCase("KM")) {
			buttonTypeKM.setAlpha(1.0f);
			buttonTypeTime.setAlpha(0.3f);
			CurrentRun.proDistance = true;

			editTextDistanceTime.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
			if (pref.getString("settingMeasure", this.getString(R.string.MEASURE_DIST_KM)).equals(
					this.getString(R.string.MEASURE_DIST_MILES))) {
				editTextDistanceTime.setText((String.format("%.2f", pref.getFloat("trainerDistance", 5.0f))) + "");
				editTextInterval.setText(pref.getInt("trainerDistanceInterval", 880) + "");

				textDistanceTime.setText(this.getResources().getString(R.string.PRO_TRAINER_DISTANCE_MILES));
				textInterval.setText(this.getResources().getString(R.string.PRO_TRAINER_INTERVAL_YARDS));
				// The getFloat default of 5.0 for miles differs from the 10.0 used for km; either
				// default applies only while nothing is stored yet.
				CurrentRun.proTotal = pref.getFloat("trainerDistance", 5.0f);
				CurrentRun.proInterval = pref.getInt("trainerDistanceInterval", 880);
			} else {
				editTextDistanceTime.setText((String.format("%.2f", pref.getFloat("trainerDistance", 10.0f))) + "");
				editTextInterval.setText(pref.getInt("trainerDistanceInterval", 500) + "");
				
				textDistanceTime.setText(this.getResources().getString(R.string.PRO_TRAINER_DISTANCE_KM));
				textInterval.setText(this.getResources().getString(R.string.PRO_TRAINER_INTERVAL_METERS));
				CurrentRun.proTotal = pref.getFloat("trainerDistance", 10.0f);
				CurrentRun.proInterval = pref.getInt("trainerDistanceInterval", 500);
			}
		} else {
			buttonTypeKM.setAlpha(0.3f);
			buttonTypeTime.setAlpha(1.0f);
			CurrentRun.proDistance = false;

			editTextDistanceTime.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
			editTextDistanceTime.setText(pref.getInt("trainerTime", 60) + "");
			editTextInterval.setText(pref.getInt("trainerTimeInterval", 10) + "");
			// getInt gives a whole number here; CurrentRun.proTotal takes it in the same way as
			// the float distance in the other branch.
			CurrentRun.proTotal = pref.getInt("trainerTime", 60);
			CurrentRun.proInterval = pref.getInt("trainerTimeInterval", 10);

			textDistanceTime.setText(this.getResources().getString(R.string.PRO_TRAINER_TIME_MINS));
			textInterval.setText(this.getResources().getString(R.string.PRO_TRAINER_INTERVAL_MINUTE));
		}

		// Saves when the keyboard's done or next action is used. The four save handlers and
		// dispatchKeyEvent repeat the same steps: fill digit-less fields with the mode's defaults,
		// parse, replace values at or below zero, then store to preferences and CurrentRun.
		// Returning false lets the field run its default handling of the action, such as moving
		// focus on next, which then also fires the focus-loss save.
		editTextDistanceTime.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
					SharedPreferences pref = MenuFreeRun.this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					EditText editTextDistanceTime = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerDistanceTime);
					EditText editTextInterval = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerInterval);

					if (pref.getString("trainerType", "KM").equalsIgnoreCase("KM")) {
						if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
							editTextDistanceTime.setText("5");
						}
						if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
							editTextInterval.setText("500");
						}
						// Example in distance mode: with the field reloaded as "10,00" in a comma
						// locale, replace gives "10.00" and parseFloat gives 10.0. An interval of
						// "0" then falls to 500.
						float distance = Float.parseFloat(editTextDistanceTime.getEditableText().toString().replace(",", "."));
						int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
						if (distance <= 0.0f) {
							distance = 5.0f;
						}
						if (interval <= 0) {
							interval = 500;
						}
						editor.putFloat("trainerDistance", distance);
						editor.putInt("trainerDistanceInterval", interval);
						CurrentRun.proTotal = distance;
						CurrentRun.proInterval = interval;
					} else {
						if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
							editTextDistanceTime.setText("60");
						}
						if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
							editTextInterval.setText("10");
						}
						int time = Integer.parseInt(editTextDistanceTime.getEditableText().toString());
						int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
						if (time <= 0) {
							time = 60;
						}
						if (interval <= 0) {
							interval = 10;
						}
						editor.putInt("trainerTime", time);
						editor.putInt("trainerTimeInterval", interval);
						CurrentRun.proTotal = time;
						CurrentRun.proInterval = interval;
					}
					editor.commit();
				}
				return false;
			}
		});

		// Saves when the distance or time field loses focus, which covers edits finished by
		// tapping elsewhere. Both fields are read and saved together, not just the one that lost
		// focus.
		editTextDistanceTime.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					SharedPreferences pref = MenuFreeRun.this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					EditText editTextDistanceTime = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerDistanceTime);
					EditText editTextInterval = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerInterval);

					if (pref.getString("trainerType", "KM").equalsIgnoreCase("KM")) {
						if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
							editTextDistanceTime.setText("5");
						}
						if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
							editTextInterval.setText("500");
						}
						float distance = Float.parseFloat(editTextDistanceTime.getEditableText().toString().replace(",", "."));
						int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
						if (distance <= 0.0f) {
							distance = 5.0f;
						}
						if (interval <= 0) {
							interval = 500;
						}
						editor.putFloat("trainerDistance", distance);
						editor.putInt("trainerDistanceInterval", interval);
						CurrentRun.proTotal = distance;
						CurrentRun.proInterval = interval;
					} else {
						if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
							editTextDistanceTime.setText("60");
						}
						if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
							editTextInterval.setText("10");
						}
						int time = Integer.parseInt(editTextDistanceTime.getEditableText().toString());
						int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
						// Example in time mode: a total of "0" and an interval of "-5" both fall
						// to their defaults, so 60 and 10 are stored.
						if (time <= 0) {
							time = 60;
						}
						if (interval <= 0) {
							interval = 10;
						}
						editor.putInt("trainerTime", time);
						editor.putInt("trainerTimeInterval", interval);
						CurrentRun.proTotal = time;
						CurrentRun.proInterval = interval;
					}
					editor.commit();
				}
			}
		});

		// The same save on done or next, attached to the interval field.
		editTextInterval.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
					SharedPreferences pref = MenuFreeRun.this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					EditText editTextDistanceTime = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerDistanceTime);
					EditText editTextInterval = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerInterval);

					if (pref.getString("trainerType", "KM").equalsIgnoreCase("KM")) {
						if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
							editTextDistanceTime.setText("5");
						}
						if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
							editTextInterval.setText("500");
						}
						float distance = Float.parseFloat(editTextDistanceTime.getEditableText().toString().replace(",", "."));
						int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
						if (distance <= 0.0f) {
							distance = 5.0f;
						}
						if (interval <= 0) {
							interval = 500;
						}
						editor.putFloat("trainerDistance", distance);
						editor.putInt("trainerDistanceInterval", interval);
						CurrentRun.proTotal = distance;
						CurrentRun.proInterval = interval;
					} else {
						if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
							editTextDistanceTime.setText("60");
						}
						if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
							editTextInterval.setText("10");
						}
						int time = Integer.parseInt(editTextDistanceTime.getEditableText().toString());
						int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
						if (time <= 0) {
							time = 60;
						}
						if (interval <= 0) {
							interval = 10;
						}
						editor.putInt("trainerTime", time);
						editor.putInt("trainerTimeInterval", interval);
						CurrentRun.proTotal = time;
						CurrentRun.proInterval = interval;
					}
					editor.commit();
				}
				return false;
			}
		});

		// The same save when the interval field loses focus.
		editTextInterval.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					SharedPreferences pref = MenuFreeRun.this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					EditText editTextDistanceTime = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerDistanceTime);
					EditText editTextInterval = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerInterval);

					if (pref.getString("trainerType", "KM").equalsIgnoreCase("KM")) {
						if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
							editTextDistanceTime.setText("5");
						}
						if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
							editTextInterval.setText("500");
						}
						float distance = Float.parseFloat(editTextDistanceTime.getEditableText().toString().replace(",", "."));
						int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
						if (distance <= 0.0f) {
							distance = 5.0f;
						}
						if (interval <= 0) {
							interval = 500;
						}
						editor.putFloat("trainerDistance", distance);
						editor.putInt("trainerDistanceInterval", interval);
						CurrentRun.proTotal = distance;
						CurrentRun.proInterval = interval;
					} else {
						if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
							editTextDistanceTime.setText("60");
						}
						if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
							editTextInterval.setText("10");
						}
						int time = Integer.parseInt(editTextDistanceTime.getEditableText().toString());
						int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
						if (time <= 0) {
							time = 60;
						}
						if (interval <= 0) {
							interval = 10;
						}
						editor.putInt("trainerTime", time);
						editor.putInt("trainerTimeInterval", interval);
						CurrentRun.proTotal = time;
						CurrentRun.proInterval = interval;
					}
					editor.commit();
				}
			}
		});

		// Set metric/imperial
		if (pref.getString("settingMeasure", this.getString(R.string.MEASURE_DIST_KM)).equals(
				this.getString(R.string.MEASURE_DIST_MILES))) {
			// proMiles follows settingMeasure; any value other than the miles string, or no stored
			// value, counts as km.
			CurrentRun.proMiles = true;
		} else {
			CurrentRun.proMiles = false;
		}
	}

	/**
	 * Every back key event passes through here before onKeyDown, both the press and the release,
	 * so the fields are saved twice per back press before the screen closes. Other keys go
	 * straight to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			SharedPreferences pref = MenuFreeRun.this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			EditText editTextDistanceTime = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerDistanceTime);
			EditText editTextInterval = (EditText) MenuFreeRun.this.findViewById(R.id.editTextTrainerInterval);

			if (pref.getString("trainerType", "KM").equalsIgnoreCase("KM")) {
				if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
					editTextDistanceTime.setText("5");
				}
				if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
					editTextInterval.setText("500");
				}
				float distance = Float.parseFloat(editTextDistanceTime.getEditableText().toString().replace(",", "."));
				int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
				if (distance <= 0.0f) {
					distance = 5.0f;
				}
				if (interval <= 0) {
					interval = 500;
				}
				editor.putFloat("trainerDistance", distance);
				editor.putInt("trainerDistanceInterval", interval);
				CurrentRun.proTotal = distance;
				CurrentRun.proInterval = interval;
			} else {
				if (editTextDistanceTime.getEditableText().toString().matches("[^0-9]*")) {
					editTextDistanceTime.setText("60");
				}
				if (editTextInterval.getEditableText().toString().matches("[^0-9]*")) {
					editTextInterval.setText("10");
				}
				int time = Integer.parseInt(editTextDistanceTime.getEditableText().toString());
				int interval = Integer.parseInt(editTextInterval.getEditableText().toString());
				if (time <= 0) {
					time = 60;
				}
				if (interval <= 0) {
					interval = 10;
				}
				editor.putInt("trainerTime", time);
				editor.putInt("trainerTimeInterval", interval);
				CurrentRun.proTotal = time;
				CurrentRun.proInterval = interval;
			}
			editor.commit();
			Log.d("DEBUG", "Keyboard caught");
		}

		return super.dispatchKeyEvent(e);
	}

	/**
	 * Stops polling so that nothing is posted to the UI while the screen is hidden. onStart makes
	 * a new Timer because a cancelled Timer cannot be scheduled again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		musicTimer.cancel();
	}

	@Override
	public void onDestroy() {
		// Disconnects the client built in onCreate.
		super.onDestroy();
		mGoogleApiClient.disconnect();
	}

	/**
	 * Runs each time the screen becomes visible, so the listeners are set again and polling
	 * restarts. A free run shows and sets up the pro feedback block. A stepped run hides that
	 * block and loads the steps, or closes the screen when runType is null or empty.
	 */
	public void onStart() { // After onCreate
		super.onStart();

		this.updateLogoHeader();

		RelativeLayout layoutPro = (RelativeLayout) this.findViewById(R.id.layoutProFeedback);

		if (CurrentRun.runIsFreeRun) {
			View x = this.findViewById(R.id.listLayout);
			x.setVisibility(View.GONE);
			CurrentRun.runType = "Free Run";

			layoutPro.setVisibility(View.VISIBLE);
			this.initializeProButtons();
		} else {
			layoutPro.setVisibility(View.GONE);
			if (CurrentRun.runType != null) {
				if (!CurrentRun.runType.equalsIgnoreCase("")) {
					// Launch thread
					new Thread() {
						public void run() {
							try {
								MenuFreeRun.this.backgroundProcess();
							} catch (Exception e) {
							}
						}
					}.start();
				} else {
					this.finish();
				}
			} else {
				this.finish();
			}
		}

		// For a free run this shows "Free Run", which was set just above.
		TextView title = (TextView) this.findViewById(R.id.titleText);
		title.setText(CurrentRun.runType);

		this.songText = (TextView) this.findViewById(R.id.songText);
		this.artistText = (TextView) this.findViewById(R.id.artistText);

		ImageButton prev = (ImageButton) this.findViewById(R.id.prevButton);
		prev.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				MenuFreeRun.this.pressedPrevious();
			}
		});

		ImageButton next = (ImageButton) this.findViewById(R.id.nextButton);
		next.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				MenuFreeRun.this.pressedNext();
			}
		});

		this.playButton = (ImageButton) this.findViewById(R.id.playButton);
		this.playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				MenuFreeRun.this.pressedPlayPause();
			}
		});
		// Starts with the play icon; the poll switches it once it finds a loaded song that is not
		// paused.
		this.playButton.setBackgroundResource(R.drawable.music_play);

		TextView playlist = (TextView) this.findViewById(R.id.playlistButton);
		playlist.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				MenuFreeRun.this.pressedEdit();
			}
		});

		TextView training = (TextView) this.findViewById(R.id.startButton);
		training.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				MenuFreeRun.this.pressedStartTraining();
			}
		});

		RelativeLayout layoutBuyPro = (RelativeLayout) this.findViewById(R.id.layoutBuyPro);
		SharedPreferences pref = this.getSharedPreferences("RunTrainer", MODE_PRIVATE);
		// Banner visibility is set again on each start from proTrainer, which defaults to not pro.
		if (pref.getBoolean("proTrainer", false) == false) {
			layoutBuyPro.setVisibility(View.VISIBLE);
		} else {
			layoutBuyPro.setVisibility(View.GONE);
		}

		// Poll the music player state
		musicTimer = new Timer();
		// This is a fixed-delay schedule, so a late tick pushes the following ticks back instead
		// of running extra ones to catch up.
		musicTimer.schedule(new TimerTask() {

			// Runs on the Timer's own thread every 100 ms, starting at once, so all view work is
			// posted to the UI thread. A new Timer is created on every onStart and stopped in onStop.
			@Override
			public void run() {
				// update song info
				MenuFreeRun.this.runOnUiThread(new Runnable() {
					public void run() {
						// The playlist is read before mpInterface is checked for null, and the
						// tick does nothing until both the playlist has entries and the interface
						// exists.
						if (MusicPlayer.getMusicPlayer(MenuFreeRun.this).getPlayList().size() > 0 && MusicPlayer.mpInterface != null) {
							int pos = 0;
							try {
								// On a RemoteException pos stays 0, so the first track is treated
								// as current.
								pos = MusicPlayer.mpInterface.getPosition();
							} catch (RemoteException e1) {
								e1.printStackTrace();
							}
							// Metadata is read only when the index changed and lies inside the
							// playlist. Example: currentPos -1 and pos 2 in a five-track list
							// loads track 2's title and artist and sets currentPos to 2.
							if (MenuFreeRun.this.currentPos != pos && pos < MusicPlayer.getMusicPlayer(MenuFreeRun.this).getPlayList().size()) {

								MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
								try {
									// The file is addressed as the entry's path, a slash, then its
									// songName.
									metaRetriever.setDataSource(MusicPlayer.getMusicPlayer(MenuFreeRun.this).getPlayList().get(pos).path + "/"
											+ MusicPlayer.getMusicPlayer(MenuFreeRun.this).getPlayList().get(pos).songName);
									MenuFreeRun.this.songText.setText(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
									MenuFreeRun.this.artistText.setText(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
									MenuFreeRun.this.currentPos = pos;
								} catch (RuntimeException e) {
									e.printStackTrace();

									MenuFreeRun.this.artistText.setText("");
									MenuFreeRun.this.songText.setText(MenuFreeRun.this.getString(R.string.MUSIC_NO_TRACKS));

								}
								// release sits in its own try because it is declared to throw
								// IOException, and it runs after both a successful read and a
								// failed one.
								try {
									metaRetriever.release();
								} catch (IOException e) {
									e.printStackTrace();
								}

							}

							// The icon follows the player only while a song is loaded; otherwise
							// it keeps its last icon.
							try {
								if (MusicPlayer.mpInterface.getLoadedSong()) {
									if (MusicPlayer.mpInterface.isPaused()) {
										MenuFreeRun.this.playButton.setBackgroundResource(R.drawable.music_play);
									} else {
										MenuFreeRun.this.playButton.setBackgroundResource(R.drawable.music_pause);
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}

		}, 0L, 100L);

	}

	/**
	 * Looks up connected nodes on a background thread, because getNodes blocks, then sends each
	 * node a message on the UI thread. The message path is "/runtrainer/message/" plus the text,
	 * with no payload, and each send result is only logged.
	 */
	private void sendMessage(final String message) {
		new AsyncTask<Void, Void, List<Node>>() {
			@Override
			protected List<Node> doInBackground(Void... params) {
				return getNodes();
			}

			@Override
			protected void onPostExecute(List<Node> nodeList) {
				for (Node node : nodeList) {
					Log.d(TAG, "It's about sending Node: " + node.getId() + " a message");
					PendingResult<MessageApi.SendMessageResult> result = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
							"/runtrainer/message/" + message, null);
					result.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
						@Override
						public void onResult(MessageApi.SendMessageResult sendMessageResult) {
							Log.d(TAG, "Phone: " + sendMessageResult.getStatus().getStatusMessage());
						}
					});
				}
			}
		}.execute();
	}

	/**
	 * await() blocks until the Wearable node query finishes, so this must not run on the UI
	 * thread. The nodes are copied into a new list for the caller.
	 */
	private List<Node> getNodes() {
		List<Node> nodes = new ArrayList<Node>();
		NodeApi.GetConnectedNodesResult rawNodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
		for (Node node : rawNodes.getNodes()) {
			nodes.add(node);
		}
		return nodes;
	}

	/**
	 * Shows each step name in a row inflated from cellmycoachstep.
	 */
	private class StepAdapter extends ArrayAdapter<String> {

		private ArrayList<String> items;

		public StepAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) MenuFreeRun.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cellmycoachstep, null);
			}
			String o = this.items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.titleText);
				if (tt != null) {
					tt.setText(o);

				}
			}
			return v;
		}

	}

}
