package com.velravia.RunTrainer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The watch's summary of a finished run, filled by RuntrainerWear before it opens this screen.
 */
public class RuntrainerWearStats extends Activity {
	public static String mTime = "0:00", mDistance = "0.0", mAverage = "0.0";
	public static boolean mIsMiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.runtrainer_wear_stats);

		((TextView) findViewById(R.id.textTime)).setText(mTime);
		((TextView) findViewById(R.id.textKM)).setText(mDistance + (mIsMiles ? " miles" : " km"));
		((TextView) findViewById(R.id.textSpeed)).setText(mAverage + (mIsMiles ? " mph" : " km/h"));
	}
}
