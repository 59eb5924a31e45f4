/*
 * Shows the MenuInformationHappy screen. On each start it sets the header logo from the stored
 * Gender and makes the button open this app's store listing.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuInformationHappy extends Activity {

	public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.menuinformatiehappy);
    	
    }    

	private void updateLogoHeader() {
		
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		
		ImageView logoHeader = (ImageView)findViewById(R.id.logoHeader);
		// As in the other menus, only a stored false for Gender switches to the male logo.
		if(!pref.getBoolean("Gender",true)) {
			logoHeader.setImageResource(R.drawable.male_runner_logo);
		}
		
	}
	
	public void onStart()
	{
		super.onStart();
		updateLogoHeader();
		
		TextView support = (TextView)findViewById(R.id.buttonRequestSupport);
		support.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	 Intent intent = new Intent(Intent.ACTION_VIEW);
			     // An installed store app resolves the market scheme with this package's id to the
			     // app's own listing.
			     intent.setData(Uri.parse("market://details?id=com.velravia.RunTrainer"));
			     startActivity(intent);	
	        }
	     });
	}
}
