/*
 * Shows a help screen whose header logo follows a stored preference and whose support button opens
 * a send intent. The intent is pre-filled with a support recipient, a subject, and a body that
 * includes the stored username.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuInformationUnhappy extends Activity {
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menuinformatieunhappy);
	}
	
	/**
	 * Reads the "Gender" flag, which defaults to true. Only a stored false swaps in the male
	 * runner logo; otherwise the layout's own image stays.
	 */
	private void updateLogoHeader() {
		SharedPreferences pref = getSharedPreferences("RunTrainer",MODE_PRIVATE);
		ImageView logoHeader = (ImageView) findViewById(R.id.logoHeader);
		if (!pref.getBoolean("Gender", true)) {logoHeader.setImageResource(R.drawable.male_runner_logo);}
	}
	  
	/**
	 * Runs on every return to the screen, so the logo reflects the current preference and the
	 * click listener is set again.
	 */
	public void onStart(){
		super.onStart();
		     
		// Assign GUI elements to variables
		updateLogoHeader();
		TextView support = (TextView) findViewById(R.id.buttonRequestSupport);
	      
		// On what to do when buttons get pressed
		support.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
		   SharedPreferences pref = getSharedPreferences("RunTrainer",MODE_PRIVATE);
		   Intent email = new Intent(Intent.ACTION_SEND);
		   email.setType("text/html");
		   email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@mail.example"});
		   // Falls back to "Anonymous" when no username has been saved.
		   email.putExtra(Intent.EXTRA_TEXT, "Dear Runtrainer Support,\n\nUsername: " + pref.getString("Username", "Anonymous") + "\n\nProblem/Support/Suggestion request: </br></br>" );
		   email.putExtra(Intent.EXTRA_SUBJECT, "Support RunTrainer");
		   startActivity(email);
		}});
	}
}
