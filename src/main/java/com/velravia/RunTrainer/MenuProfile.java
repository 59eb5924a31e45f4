/*
 * Edits the profile of the user named by the CurrentID preference: screen name, weight, and a
 * female/male toggle held in the gender field. onStart fills the fields from UserData and the
 * RunTrainer preferences and wires up the buttons. The toggle only redraws the logo and the button
 * backgrounds, and nothing is stored until Save. Save writes the screen name through UserData,
 * puts the gender and weight into the preferences, sets CurrentRun.currentWeight and then closes
 * the screen.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Profile: screen name, gender (true is female, the default) and weight; opens the settings.
 */
public class MenuProfile extends Activity {
	private boolean gender;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menuprofile);
	}

	private void updateGender() {
		ImageView logoHeader = (ImageView) findViewById(R.id.logoHeader);
		logoHeader.setImageResource(gender ? R.drawable.female_runner_logo : R.drawable.male_runner_logo);
		findViewById(R.id.femaleButton).setBackgroundResource(gender ? R.drawable.on_bg : R.drawable.off_bg);
		findViewById(R.id.maleButton).setBackgroundResource(gender ? R.drawable.off_bg : R.drawable.on_bg);
	}

	@Override
	public void onStart() {
		super.onStart();
		final SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		final UserData data = UserData.getUserData(this, pref.getString("CurrentID", "0"));

		final EditText nameField = (EditText) findViewById(R.id.nameField);
		// A name that was never saved to UserData falls back to the Username preference, and then
		// to Anonymous.
		nameField.setText(data.screenName != null ? data.screenName : pref.getString("Username", "Anonymous"));
		final EditText weightField = (EditText) findViewById(R.id.weightField);
		weightField.setText(pref.getString("CurrentWeight", "70"));
		gender = pref.getBoolean("Gender", true);
		updateGender();

		findViewById(R.id.femaleButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gender = true;
				updateGender();
			}
		});
		findViewById(R.id.maleButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gender = false;
				updateGender();
			}
		});

		TextView settings = (TextView) findViewById(R.id.settingsButton);
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MenuProfile.this, MenuSettings.class));
			}
		});

		TextView save = (TextView) findViewById(R.id.saveButton);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				data.screenName = nameField.getText().toString();
				data.saveUserData(getApplicationContext(), pref.getString("CurrentID", "0"));

				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("Gender", gender);
				editor.putString("CurrentWeight", weightField.getText().toString());
				editor.putBoolean("setupAuto", false);
				editor.commit();
				try {
					// The preference keeps the weight exactly as typed, but CurrentRun needs a
					// whole number; text such as 72.5, or an empty field, sets CurrentRun to 70
					// while the preference keeps the text.
					CurrentRun.currentWeight = Integer.parseInt(weightField.getText().toString());
				} catch (NumberFormatException e) {
					CurrentRun.currentWeight = 70;
				}
				finish();
			}
		});
	}
}
