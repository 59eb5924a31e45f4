/*
 * Settings screen for distance unit, mass unit, voice type, sharing mode and volume, stored in the
 * "RunTrainer" preferences. onStart binds a save button, a volume seek bar and four pairs of
 * toggle buttons, whose click handlers highlight one button of the pair and record a string in the
 * settings map. loadSettings then replays clicks on the toggles to match the stored values, so it
 * must run after the listeners are attached. Saving shows a progress dialog and starts a thread
 * that posts saveData back to the UI thread, which commits the map and the seek bar, shows a toast
 * and closes the screen.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class MenuSettings extends Activity {
	/**
	 * Default volume when none is stored; the seek bar listener keeps it in step with the bar.
	 */
	private int volumePercentage = 75;
	private ProgressDialog dialog;
	private TextView volumeText;
	private SeekBar volumeControl;
	
	private TextView kiloButton,poundsButton,kmButton,milesButton,maleButton,femaleButton,manualButton,autoButton;
	
	/**
	 * Pending choices keyed by preference name, filled by the toggle handlers and read only by
	 * saveData.
	 */
	private HashMap<String,String> settings = new HashMap<String,String>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menusettings);
		}
	
	
	public void saveData(){
		// Called from a worker thread, but it reads the seek bar, dismisses the dialog and shows a
		// toast, so the work is posted to the UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = getSharedPreferences("RunTrainer",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("settingMeasure", settings.get("settingMeasure"));
				editor.putString("settingMass",settings.get("settingMass"));
				editor.putString("settingVoiceType",settings.get("settingVoiceType"));
				editor.putString("settingSharing",settings.get("settingSharing"));
				// The volume is read from the bar itself rather than from volumePercentage.
				editor.putInt("settingVolume", volumeControl.getProgress());
				editor.commit();
				
				
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				Context context = getApplicationContext();
				CharSequence text = getString(R.string.SETTING_CONFIRM);
				int duration = 3;

				Toast toast = Toast.makeText(context, text, duration);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				// Closes the screen after the commit has returned.
				finish();
		    }
         });
	}
	
	private void loadSettings(){
		SharedPreferences prf = getSharedPreferences("RunTrainer",
				MODE_PRIVATE);
		
		
		//stel de volume op de juiste waarde
		if(!prf.contains("settingVolume")){
			// The getInt default of 75 matches volumePercentage, so both branches start from 75
			// when nothing is stored.
			volumeControl.setProgress(volumePercentage);
		} else {
			volumeControl.setProgress(prf.getInt("settingVolume",75));
		}
		
		// Set directly because setProgress calls onProgressChanged only when the value changes.
		volumeText.setText(volumeControl.getProgress()+"%");
		
		
		//stel de button states in
        if (!prf.contains("settingMeasure")) {
        	// Clicking the default button for a missing key also puts that default into the
        	// settings map, so saving writes a value.
        	kmButton.performClick();
		}
		
		if (!prf.contains("settingMass")) {
			kiloButton.performClick();
		}
		
		if (!prf.contains("settingVoiceType")) {
			maleButton.performClick();
		}
		
		if (!prf.contains("settingSharing")) {
			autoButton.performClick();
		}
		
		// Compares against the resource text for the current locale: a missing value defaults to
		// km, and any other stored string, including a km label saved under another language,
		// selects miles.
		if (prf.getString("settingMeasure", this.getString(R.string.MEASURE_DIST_KM)).equals(this.getString(R.string.MEASURE_DIST_KM))) {
			kmButton.performClick();
		} else {
			milesButton.performClick();
		}		
		if (prf.getString("settingMass", this.getString(R.string.MEASURE_KG)).equals(this.getString(R.string.MEASURE_KG))) {
			kiloButton.performClick();
		} else {
			poundsButton.performClick();
		}
		maleButton.performClick();
		if (prf.getString("settingSharing", this.getString(R.string.SETTING_AUTO)).equals(this.getString(R.string.SETTING_AUTO))) {
			autoButton.performClick();
		} else {
			manualButton.performClick();
		}
		
		
	}
	
	/**
	 * Highlights to and dims from with on/off backgrounds and text colours, then invalidates both
	 * so they redraw.
	 */
	private void switchToFrom(TextView to, TextView from){
		from.setBackgroundResource(R.drawable.off_bg);
		to.setBackgroundResource(R.drawable.on_bg);
		from.setTextColor(getResources().getColor(R.color.TransparentWhite));
		to.setTextColor(getResources().getColor(R.color.White));
		from.invalidate();
		to.invalidate();
	}
	private void updateLogoHeader(){
    	SharedPreferences prf = getSharedPreferences("RunTrainer",
				MODE_PRIVATE);
    	ImageView logoHeader = (ImageView)findViewById(R.id.logoHeader);
		//check if the selected gender is male or female, female is default
		if (!prf.getBoolean("Gender",true)){
			logoHeader.setImageResource(R.drawable.male_runner_logo);
		}
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		updateLogoHeader();
		
		TextView opslaan = (TextView) findViewById(R.id.saveSettingsButton);
		opslaan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Shown before the worker starts; saveData dismisses it.
            	dialog = ProgressDialog.show(MenuSettings.this,
						"", getString(R.string.SETTING_SAVING), true);
				Thread t = new Thread() {
					public void run() {
						try {
							saveData();
						} catch (Exception e) {
							Log.e("tag", e.getMessage());
						}
					}
				};
				t.start();
            }
        });
		
		volumeControl = (SeekBar) findViewById(R.id.volumeBar);
		volumeText = (TextView) findViewById(R.id.volumePercentageText);

		volumeControl
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Records the bar's current position; the bar's range comes from the
						// layout.
						volumePercentage = seekBar.getProgress();
						volumeText.setText(volumePercentage + "%");
					}
				});
		// Buttons are bound and given listeners before loadSettings runs, because it works through
		// performClick.
		kmButton = (TextView) findViewById(R.id.settingsKMButton);
		milesButton = (TextView) findViewById(R.id.settingsMilesButton);
        kiloButton = (TextView) findViewById(R.id.settingsKGButton);
        poundsButton = (TextView) findViewById(R.id.settingsPoundsButton);
        maleButton = (TextView) findViewById(R.id.settingsMaleButton);
        femaleButton = (TextView) findViewById(R.id.settingsFemaleButton);
        manualButton = (TextView) findViewById(R.id.settingsPrivateButton);
        autoButton = (TextView) findViewById(R.id.settingsPublicButton);
 
        // Each pair's handlers repaint both buttons and store that button's resource string under
        // the pair's preference key.
        kmButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Log.d("Click","Clicked km button");
		        	  switchToFrom(kmButton,milesButton);
		        	  settings.put("settingMeasure",getString(R.string.MEASURE_DIST_KM));
			}
        });
        
        milesButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
        	  switchToFrom(milesButton,kmButton);
        	  settings.put("settingMeasure",getString(R.string.MEASURE_DIST_MILES));
			}
        });
        
        kiloButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
        	  switchToFrom(kiloButton,poundsButton);
        	  settings.put("settingMass",getString(R.string.MEASURE_KG));
			}
        });
        
        
        
        poundsButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
        	  switchToFrom(poundsButton,kiloButton);
        	  settings.put("settingMass",getString(R.string.MEASURE_LBS));
			}
        });
         
        maleButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
          	  switchToFrom(maleButton,femaleButton);
          	  settings.put("settingVoiceType",getString(R.string.SETTING_MALE));
              }
        });
           
        
        
        
        manualButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
        	  switchToFrom(manualButton,autoButton);
        	  settings.put("settingSharing",getString(R.string.SETTING_MANUAL));
			}
        });
        
        autoButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
        	  switchToFrom(autoButton,manualButton);
        	  settings.put("settingSharing",getString(R.string.SETTING_AUTO));
			}
        });
      //laad alle instellingen
      loadSettings();
	}

}
