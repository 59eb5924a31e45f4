/*
 * Lists the five training schemes by their names from RunXMLData. A tap stores the chosen index in
 * MenuMyCoachSchema.currentTraining and then opens that screen. The list is built in onStart, so
 * the schemes must be loaded before this screen starts.
 */
package com.velravia.RunTrainer;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Training centre: lists the schemes; picking one opens its weeks and lessons.
 */
public class MenuMyCoach extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menumycoach);
	}

	private void updateLogoHeader() {
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		ImageView logoHeader = (ImageView) findViewById(R.id.logoHeader);
		// Gender defaults to true (female), so the male logo appears only when false has been
		// saved.
		if (!pref.getBoolean("Gender", true)) {
			logoHeader.setImageResource(R.drawable.male_runner_logo);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		updateLogoHeader();

		// In the order of MenuMyCoachSchema.currentTraining
		String[] schemes = {RunXMLData.demo.trainingName, RunXMLData.run0to5.trainingName, RunXMLData.run5to10.trainingName,
				RunXMLData.run10to15.trainingName, RunXMLData.run15to20.trainingName};
		setListAdapter(new ArrayAdapter<String>(this, R.layout.song_item, R.id.text1, schemes));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position is used as the scheme index, so it only works while the array in
		// onStart keeps that order.
		MenuMyCoachSchema.currentTraining = position;
		Intent i = new Intent(this, MenuMyCoachSchema.class);
		startActivity(i);
	}
}
