/*
 * Drives whole runs through the app's screens: a free run timed, measured, paused, mapped,
 * finished, saved and deleted from the log; a lesson run stepping through its parts; the pro
 * trainer's interval clips and finish; the pre-run screen's fallbacks; and the GPS screen.
 * Host.start and Host.countdown lead to the run screen, and Host.run moves the run's clock on a
 * second at a time with fixes north. Clips are counted from the AUDIO log lines, which setUp
 * clears, so each count belongs to one test.
 */
package com.velravia.RunTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.velravia.library.SnapScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// The run's clock reads System.currentTimeMillis; instrumenting the app's classes lets it follow the
// test's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velravia.RunTrainer")
public class RunTest {
	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		new RunTrainer();
		ShadowLog.clear();
	}

	/**
	 * Counts exact log lines, so a clip played twice gives 2 and one never played gives 0.
	 */
	private static int played(String clip) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AUDIO")) {
			if (item.msg.equals("playing bit: " + clip)) count++;
		}
		return count;
	}

	/**
	 * Clicks finish, then the positive button of the latest dialog, which the finish click has
	 * just shown.
	 */
	private static void confirmFinish(android.app.Activity screen) {
		screen.findViewById(R.id.finishButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void freeRunIsTimedMeasuredPausedFinishedAndSaved() throws Exception {
		MenuDashboard dashboard = Host.anonymous();
		dashboard.findViewById(R.id.freeRunButton).performClick();
		MenuFreeRun preRun = Host.next(dashboard, MenuFreeRun.class);
		// The pre-run screen starts the pro screen on its own; taking that intent here keeps later
		// next() calls clear of it.
		Host.next(preRun, MenuProRun.class);
		MenuTrainingFree run = Host.start(preRun);
		assertEquals("3", Host.text(run, R.id.textCountdown));
		Host.countdown(run);
		assertEquals(View.GONE, run.findViewById(R.id.layoutCountdown).getVisibility());

		// Other services are started before the run's, so intents are taken until the run
		// service's.
		Intent service;
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(RunService.class.getName()));
		// A service made here gives the foreground notification the run service sets.
		Notification notification = shadowOf(Robolectric.setupService(RunService.class)).getLastForegroundNotification();
		assertEquals(run.getString(R.string.BACKGROUND_NOTIFICATION), notification.extras.getString(Notification.EXTRA_TEXT));

		// 600 m in 4 minutes, and the countdown's 3 s; with the distance as GPS measures it, 8.88 km/h
		Host.run(240, 2.5);
		// 240 steps of 1 s plus the countdown's 3 s make 243 s, shown as 4:03; 240 steps of 2.5 m
		// make 600 m.
		assertEquals("4:03", Host.text(run, R.id.timeText));
		assertEquals("0.60", Host.text(run, R.id.distanceText));
		assertEquals("8.88", Host.text(run, R.id.speedText));

		run.findViewById(R.id.pauzeButton).performClick();
		assertEquals(run.getString(R.string.RUN_CONTINUE), Host.text(run, R.id.pauzeButton));
		assertEquals(1, played("en_male_Paused training.mp3"));
		Host.run(60, 0);
		// 60 s while paused, and with no fixes, leave the time at 4:03.
		assertEquals("4:03", Host.text(run, R.id.timeText));
		run.findViewById(R.id.pauzeButton).performClick();
		assertEquals(1, played("en_male_Start training.mp3"));

		run.findViewById(R.id.toRightButton).performClick();
		MenuTrainingFreeGPS map = Host.next(run, MenuTrainingFreeGPS.class);
		assertEquals("Free Run", Host.text(map, R.id.titleText));
		// The route's overlay, a segment between each two of its points, and the run's own overlay
		int points = CurrentRun.getCurrentRun().myLocationOverlay.getLocationArray().size();
		// For example, 5 points give 1 route overlay, 4 segments and the run's overlay: 6, which
		// is points + 1.
		assertEquals(points + 1, ((com.google.android.maps.MapView) map.findViewById(R.id.MapView)).getOverlays().size());
		map.findViewById(R.id.toLeftButton).performClick();
		Host.waitFor(map::isFinishing);

		confirmFinish(run);
		MenuMyLogRun finished = Host.next(run, MenuMyLogRun.class);
		assertEquals("Free Run", Host.text(finished, R.id.typeText));
		// The log screen pads hours in: 0:04:03.
		assertEquals("0:04:03", Host.text(finished, R.id.timeText));
		assertEquals("0.60 km", Host.text(finished, R.id.distanceText));
		assertTrue(Host.text(finished, R.id.speedText).endsWith(" km/h"));
		assertEquals(View.VISIBLE, finished.findViewById(R.id.saveButton).getVisibility());
		finished.findViewById(R.id.saveButton).performClick();
		// Saving clears runMade and closes the screen.
		assertFalse(CurrentRun.runMade);
		assertTrue(finished.isFinishing());

		// The saved run is in the log after a new start, and a long press deletes it
		Host.setUp();
		UserData.isAnonymous = true;
		MenuMyLog log = Host.open(MenuMyLog.class);
		ListView list = log.getListView();
		assertEquals(1, list.getAdapter().getCount());
		// Two seconds of looper time let the log fill its rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("04:03", Host.text(log, R.id.tijdText));
		assertEquals("0.60 km", Host.text(log, R.id.afstandText));
		// The menu item's info points at row 0, the one saved run, so the log deletes that run.
		log.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(0, list.getAdapter().getCount());
		// The deletion is stored too: runAmount drops to 0.
		assertEquals(0, log.getSharedPreferences("RunTrainer_0", 0).getInt("runAmount", -1));
	}

	@Test
	public void lessonRunAdvancesItsStepsWithTheirClipsAndIsMarkedDone() throws Exception {
		MenuDashboard dashboard = Host.anonymous();
		dashboard.findViewById(R.id.trainingCentreButton).performClick();
		MenuMyCoach coach = Host.next(dashboard, MenuMyCoach.class);
		shadowOf(coach.getListView()).performItemClick(0);
		MenuMyCoachSchema schema = Host.next(coach, MenuMyCoachSchema.class);
		// Group 0, child 0 picks the first lesson of the first week.
		schema.onChildClick(schema.getExpandableListView(), null, 0, 0, 0);
		MenuTrainingFree run = Host.countdown(Host.start(Host.next(schema, MenuFreeRun.class)));

		assertEquals("Warm up", Host.text(run, R.id.nowText));
		assertEquals("Run", Host.text(run, R.id.step1));
		// The run screen pages between the steps and the map
		SnapScrollView pager = (SnapScrollView) ((ViewGroup) run.findViewById(R.id.scrollViewRun)).getChildAt(0);
		assertEquals(2, ((ViewGroup) pager.getChildAt(0)).getChildCount());
		long now = android.os.SystemClock.uptimeMillis();
		// A drag from x 250 to x 40 swipes the pager one page on, to item 1.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 40, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 40, 100, 0));
		assertEquals(1, pager.activeItem);
		assertEquals(1, played("en_male_Warm up.mp3"));
		// 70 s with no fixes take the lesson past its warm up step.
		Host.run(70, 0);
		assertEquals("Run", Host.text(run, R.id.nowText));
		assertEquals("Walk", Host.text(run, R.id.step1));
		assertEquals(1, played("en_male_Run.mp3"));

		run.findViewById(R.id.toRightButton).performClick();
		MenuTrainingFreeSteps steps = Host.next(run, MenuTrainingFreeSteps.class);
		assertEquals("Run", Host.text(steps, R.id.nowText));
		assertEquals(2, steps.getListAdapter().getCount());
		steps.findViewById(R.id.toLeftButton).performClick();

		// 200 s more, 270 s in all after the countdown, take the lesson to its end.
		Host.run(200, 0);
		assertEquals("Finished", Host.text(run, R.id.nowText));
		assertEquals(1, played("en_male_Cool down.mp3"));
		assertEquals(1, played("en_male_Finished.mp3"));

		confirmFinish(run);
		MenuMyLogRun finished = Host.next(run, MenuMyLogRun.class);
		assertEquals("Demo - Week 1 - Lesson 01", Host.text(finished, R.id.typeText));
		// A lesson run its whole time cheers once and is marked in RunTrainer_Ran_0 under its week
		// and lesson.
		assertEquals(1, played("Cheer.mp3"));
		assertTrue(finished.getSharedPreferences("RunTrainer_Ran_0", 0).getBoolean("Demo - 1 - Lesson 01", false));
	}

	@Test
	public void lessonFinishedBeforeItsTimeIsNotMarkedDone() throws Exception {
		MenuDashboard dashboard = Host.anonymous();
		// Set to 0 so the schema opened straight away shows the same training as through the coach
		// list.
		MenuMyCoachSchema.currentTraining = 0;
		MenuMyCoachSchema schema = Host.open(MenuMyCoachSchema.class);
		schema.onChildClick(schema.getExpandableListView(), null, 0, 0, 0);
		MenuTrainingFree run = Host.countdown(Host.start(Host.next(schema, MenuFreeRun.class)));
		// 120 s is short of the 270 s the full lesson took, so it finishes early.
		Host.run(120, 0);
		confirmFinish(run);
		Host.next(run, MenuMyLogRun.class);
		assertEquals(0, played("Cheer.mp3"));
		assertFalse(run.getSharedPreferences("RunTrainer_Ran_0", 0).getBoolean("Demo - 1 - Lesson 01", false));
	}

	@Test
	public void proTrainerBeepsAtEachIntervalAndFinishesAtTheTotal() throws Exception {
		MenuDashboard dashboard = Host.anonymous();
		// Pro is set before the pre-run screen opens, so its buy-pro part is hidden.
		dashboard.getSharedPreferences("RunTrainer", 0).edit().putBoolean("proTrainer", true).commit();
		dashboard.findViewById(R.id.freeRunButton).performClick();
		MenuFreeRun preRun = Host.next(dashboard, MenuFreeRun.class);
		assertEquals(View.GONE, preRun.findViewById(R.id.layoutBuyPro).getVisibility());
		preRun.findViewById(R.id.buttonTrainerFeedbackOn).performClick();
		((EditText) preRun.findViewById(R.id.editTextTrainerDistanceTime)).setText("1");
		((EditText) preRun.findViewById(R.id.editTextTrainerInterval)).setText("400");
		// A 1 km total with a clip every 400 m: clips at 400 and 800 m, then the finish at 1 km.
		MenuTrainingFree run = Host.countdown(Host.start(preRun));
		// Clearing after the countdown keeps the GPS screen's clip out of the counts.
		ShadowLog.clear();

		// Fixes 4 m apart: the run keeps every third, 12 m on, and the 84th of those, at 252 s, is the
		// first past 1 km; the countdown's 3 s come on top
		Host.run(270, 4);
		assertEquals(2, played("GPS.mp3"));
		assertEquals(1, played("en_male_Finished.mp3"));
		// 252 s plus the countdown's 3 s give 255 s, shown as 4:15.
		assertEquals("4:15", Host.text(run, R.id.timeText));
		Host.run(30, 0);
		// 30 s more leave the time at 4:15: the clock stops at the finish.
		assertEquals("4:15", Host.text(run, R.id.timeText));

		confirmFinish(run);
		Host.next(run, MenuMyLogRun.class);
		// The pro data saved with the run holds more than a few characters.
		assertTrue(MenuMyLogRun.currentObject.jsonProData.length() > 10);
	}

	@Test
	public void preRunSettingsFallBackToDefaultsAndProIsShownOnce() {
		MenuDashboard dashboard = Host.anonymous();
		dashboard.findViewById(R.id.freeRunButton).performClick();
		MenuFreeRun preRun = Host.next(dashboard, MenuFreeRun.class);
		Host.next(preRun, MenuProRun.class);
		EditText total = (EditText) preRun.findViewById(R.id.editTextTrainerDistanceTime);
		EditText interval = (EditText) preRun.findViewById(R.id.editTextTrainerInterval);
		// The total can't be typed until feedback is switched on.
		assertFalse(total.isEnabled());
		preRun.findViewById(R.id.buttonTrainerFeedbackOn).performClick();
		assertTrue(total.isEnabled());
		assertTrue(CurrentRun.proFeedback);

		total.setText("-2");
		interval.setText("");
		preRun.findViewById(R.id.startButton).performClick();
		// A negative total and an empty interval fall back to 5 and 500 for distance.
		assertEquals(5.0f, CurrentRun.proTotal, 0);
		assertEquals(500, CurrentRun.proInterval);

		// Changing to time fills the fields with its defaults, 60 and 10.
		preRun.findViewById(R.id.buttonTrainerTypeTime).performClick();
		assertFalse(CurrentRun.proDistance);
		assertEquals("60", total.getText().toString());
		assertEquals("10", interval.getText().toString());
		total.setText("");
		interval.setText("-3");
		preRun.findViewById(R.id.startButton).performClick();
		assertEquals(60f, CurrentRun.proTotal, 0);
		// An empty total and a negative interval fall back to 60 and 10.
		assertEquals(10, CurrentRun.proInterval);
		// A lone minus sign is no number either
		total.setText("-");
		preRun.findViewById(R.id.startButton).performClick();
		// The lone minus is replaced in the field by the default.
		assertEquals("60", total.getText().toString());

		// Takes every screen started so far off the application's queue, so the check below sees
		// only what the new screen starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the screens started so far
		}
		MenuFreeRun again = Host.open(MenuFreeRun.class);
		// A second pre-run screen starts no pro screen, and shows its buy-pro part since pro is
		// not set.
		assertEquals(null, shadowOf(again).getNextStartedActivity());
		assertEquals(View.VISIBLE, again.findViewById(R.id.layoutBuyPro).getVisibility());
	}

	private static MenuLoadingGPS gpsScreen() {
		MenuDashboard dashboard = Host.anonymous();
		dashboard.findViewById(R.id.freeRunButton).performClick();
		MenuFreeRun preRun = Host.next(dashboard, MenuFreeRun.class);
		preRun.findViewById(R.id.startButton).performClick();
		return Host.next(preRun, MenuLoadingGPS.class);
	}

	@Test
	public void gpsScreenWaitsForAnAccurateFixAndAsksWhenGpsIsOff() throws Exception {
		MenuLoadingGPS gps = gpsScreen();
		Host.fix(0, 30);
		// A fix accurate to 30 m is not taken: after 1.5 s the screen still shows loading.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(gps.getString(R.string.GPS_LOADING), Host.text(gps, R.id.gpsStatusText));
		// A fix accurate to 8 m is taken, and the GPS clip plays once.
		Host.fix(15, 8);
		Host.waitFor(() -> Host.text(gps, R.id.gpsStatusText).equals(gps.getString(R.string.GPS_FOUND)));
		assertEquals(gps.getString(R.string.GPS_STARTTRAINING), Host.text(gps, R.id.startTraining));
		assertEquals(1, played("GPS.mp3"));

		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.findViewById(R.id.startTraining).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gps.getString(R.string.GPS_ALERTTEXT), shadowOf(dialog).getMessage().toString());
		// Declining the dialog with GPS off still leads on to the run screen, with the run not
		// paused.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.next(gps, MenuTrainingFree.class);
		assertFalse(CurrentRun.getCurrentRun().runPaused);
	}

	@Test
	public void backOnTheGpsScreenCancelsTheRun() {
		MenuLoadingGPS gps = gpsScreen();
		assertTrue(CurrentRun.runMade);
		gps.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the GPS screen clears runMade, so no run is left made.
		assertFalse(CurrentRun.runMade);
	}
}
