/*
 * Tests that the profile and settings screens save into the RunTrainer preferences and the app's
 * statics, and that other screens and a later start read them back. A login or anonymous entry
 * leads in, and Host.next follows each screen started.
 */
package com.velravia.RunTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void profileAndSettingsAreSavedAndUsedByOtherScreens() {
		// Anonymous entry goes on to the profile screen by itself, so next() is called with no
		// click.
		MenuDashboard dashboard = Host.anonymous();
		MenuProfile profile = Host.next(dashboard, MenuProfile.class);
		((EditText) profile.findViewById(R.id.nameField)).setText("Speedy");
		profile.findViewById(R.id.maleButton).performClick();
		((EditText) profile.findViewById(R.id.weightField)).setText("80");

		profile.findViewById(R.id.settingsButton).performClick();
		MenuSettings settings = Host.next(profile, MenuSettings.class);
		settings.findViewById(R.id.settingsMilesButton).performClick();
		settings.findViewById(R.id.settingsPoundsButton).performClick();
		settings.findViewById(R.id.settingsPrivateButton).performClick();
		((SeekBar) settings.findViewById(R.id.volumeBar)).setProgress(40);
		assertEquals("40%", ((TextView) settings.findViewById(R.id.volumePercentageText)).getText().toString());
		settings.findViewById(R.id.saveSettingsButton).performClick();
		// Saving finishes the settings screen through the looper, so the test waits for it.
		Host.waitFor(settings::isFinishing);

		profile.findViewById(R.id.saveButton).performClick();
		SharedPreferences pref = profile.getSharedPreferences("RunTrainer", 0);
		assertFalse(pref.getBoolean("setupAuto", true));
		// The male button saves Gender as false.
		assertFalse(pref.getBoolean("Gender", true));
		assertEquals("80", pref.getString("CurrentWeight", ""));
		// The weight typed as text is also held as a number in CurrentRun.
		assertEquals(80, CurrentRun.currentWeight);
		assertEquals("Speedy", UserData.getUserData().screenName);
		assertEquals(40, pref.getInt("settingVolume", 0));
		assertEquals("lbs", pref.getString("settingMass", ""));
		assertEquals("Manual", pref.getString("settingSharing", ""));

		// The other screens show the male logo and the chosen units
		MenuMyLog log = Host.open(MenuMyLog.class);
		ImageView logo = (ImageView) log.findViewById(R.id.logoHeader);
		assertEquals(R.drawable.male_runner_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// A condition that always holds gives one idle of the main looper, letting the log screen
		// fill its texts.
		Host.waitFor(() -> true);
		// With miles chosen, the empty log shows its distance as 0.00 miles.
		assertEquals("0.00 miles", ((TextView) log.findViewById(R.id.afstandText)).getText().toString());
		MenuSettings again = Host.open(MenuSettings.class);
		assertEquals(40, ((SeekBar) again.findViewById(R.id.volumeBar)).getProgress());
	}

	@Test
	public void screenNameSurvivesANewStart() throws Exception {
		MenuDashboard dashboard = Host.logIn("runner", "secret");
		dashboard.findViewById(R.id.avatarImage).performClick();
		MenuProfile profile = Host.next(dashboard, MenuProfile.class);
		// The name logged in with is the default screen name.
		assertEquals("runner", ((EditText) profile.findViewById(R.id.nameField)).getText().toString());
		((EditText) profile.findViewById(R.id.nameField)).setText("Road Runner");
		profile.findViewById(R.id.saveButton).performClick();

		// Host.setUp again resets the statics as a new process would, so the name shown must come
		// from what the save stored.
		Host.setUp();
		MenuDashboard again = Host.logIn("runner", "secret");
		assertEquals("Road Runner", ((TextView) again.findViewById(R.id.nameText)).getText().toString());
	}
}
