/*
 * Shows the information menu. On each start it sets the header logo from the stored Gender and
 * wires three buttons: two open the happy and unhappy screens, and one opens an email composer for
 * support.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuInformation extends Activity {

	public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.menuinformatie);
    	
    }    

	private void updateLogoHeader() {
		
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		
		ImageView logoHeader = (ImageView)findViewById(R.id.logoHeader);
		// Only a stored false for Gender switches to the male runner logo; a missing key reads as
		// true.
		if(!pref.getBoolean("Gender",true)) {
			logoHeader.setImageResource(R.drawable.male_runner_logo);
		}
		
	}
	
	/**
	 * Listeners are attached again on every start, each replacing the previous one.
	 */
	public void onStart()
	{
		super.onStart();
		updateLogoHeader();
		
		TextView happy = (TextView)findViewById(R.id.buttonHappy);
		happy.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	Intent i = new Intent(MenuInformation.this, MenuInformationHappy.class);
	        	startActivity(i);
	        }
	     });
		
		TextView unhappy = (TextView)findViewById(R.id.buttonUnhappy);
		unhappy.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	Intent i = new Intent(MenuInformation.this, MenuInformationUnhappy.class);
	        	startActivity(i);
	        }
	     });
		
		TextView support = (TextView)findViewById(R.id.buttonRequestSupport);
		support.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
	        	 // With ACTION_SEND and a text/html type, the user picks the sending app. The body
	        	 // is prefilled with the stored Username, or "Anonymous" when none is stored, so
	        	 // support can see who wrote.
	        	 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        	 emailIntent.setType("text/html");
	        	 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
	        	 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Dear Runtrainer Support,\n\nUsername: "+pref.getString("Username", "Anonymous")+"\n\nProblem/Support/Suggestion request: \n\n");
	        	 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support RunTrainer");
	        	 startActivity(emailIntent);   	
	        }
	     });
	}
}
