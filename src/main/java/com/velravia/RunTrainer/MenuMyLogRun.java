/*
 * Displays the RunObject held in the static currentObject, in miles when the settingMeasure
 * preference says so. When the static justFinished flag is set, onCreate clears it, calls
 * CurrentRun.finishCurrentRun and marks the run as unsaved, which shows the save button. Save
 * writes all of the user's data under CurrentID and releases the current run. Back on an unsaved
 * run instead removes the run from UserData's list and releases it. Callers set currentObject, and
 * justFinished for a new run, before they start this activity.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one run. A run that has just finished is first handed over by CurrentRun; saving stores it
 * with the user's runs and releases the current run, so that the next run starts fresh.
 */
public class MenuMyLogRun extends Activity {
	public static RunObject currentObject;
	public static boolean justFinished;
	private boolean unsaved;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menumylogrun);

		// The flag is cleared at once, so the next opening of this screen shows a logged run
		// without a save button unless the flag is set again.
		if (justFinished) {
			justFinished = false;
			CurrentRun.finishCurrentRun(this);
			unsaved = true;
		}
	}

	private void updateLogoHeader() {
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		ImageView logoHeader = (ImageView) findViewById(R.id.logoHeader);
		if (!pref.getBoolean("Gender", true)) {
			logoHeader.setImageResource(R.drawable.male_runner_logo);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		updateLogoHeader();

		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		boolean miles = pref.getString("settingMeasure", getString(R.string.MEASURE_DIST_KM)).equals(getString(R.string.MEASURE_DIST_MILES));
		// Converts kilometres to miles: a 6000 m run shows 6000 / 1000 × 0.621371192 ≈ 3.73 miles.
		float factor = miles ? 0.621371192f : 1f;
		RunObject run = currentObject;

		((TextView) findViewById(R.id.typeText)).setText(run.runType);
		((TextView) findViewById(R.id.dateText)).setText(run.DateToString());
		((TextView) findViewById(R.id.timeText)).setText(String.format("%d:%02d:%02d", run.runTime / 3600, (run.runTime / 60) % 60, run.runTime % 60));
		((TextView) findViewById(R.id.distanceText)).setText(String.format("%.2f", run.runDistance / 1000f * factor) + " "
				+ getString(miles ? R.string.MEASURE_DIST_MILES : R.string.MEASURE_DIST_KM));
		((TextView) findViewById(R.id.speedText)).setText(String.format("%.1f", run.runSpeed * factor) + " "
				+ getString(miles ? R.string.MEASURE_MPH : R.string.MEASURE_KMH));
		((TextView) findViewById(R.id.calorieText)).setText(String.format("%.0f kcal", run.runCalories));

		TextView save = (TextView) findViewById(R.id.saveButton);
		save.setVisibility(unsaved ? View.VISIBLE : View.GONE);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
				// Writes the whole run list of the loaded user, not only this run, under the user
				// id from CurrentID.
				UserData.getUserData().saveUserData(getApplicationContext(), pref.getString("CurrentID", "0"));
				CurrentRun.releaseCurrentRun();
				unsaved = false;
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaving a finished run without saving drops it
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && unsaved) {
			// Removing the run from the loaded user's list before it is released keeps it out of
			// any later save.
			UserData.getUserData().runObjects.remove(currentObject);
			CurrentRun.releaseCurrentRun();
			unsaved = false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
