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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
	private double north;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		new RunTrainer();
		ShadowLog.clear();
	}

	/** A GPS fix so many metres north of the start. */
	private static void fix(double metres, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.0 + metres / 111320.0);
		location.setLongitude(5.0);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the run's clock go on for so many seconds, running north at the given metres per second. */
	private void run(int seconds, double speed) throws InterruptedException {
		for (int s = 0; s < seconds; s += 5) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			if (speed > 0) {
				north += 5 * speed;
				fix(north, 5);
			}
			Thread.sleep(40);
		}
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Seconds of an h:mm:ss or m:ss text. */
	private static int seconds(String time) {
		int total = 0;
		for (String part : time.split(":")) total = total * 60 + Integer.parseInt(part);
		return total;
	}

	/** The run's clock and the test's clock may part by a tick now and then. */
	private static void assertAbout(double expected, double actual, double slack) {
		assertTrue(actual + " is not about " + expected, Math.abs(expected - actual) <= slack);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int played(String clip) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AUDIO")) {
			if (item.msg.equals("playing bit: " + clip)) count++;
		}
		return count;
	}

	/** From the pre-run screen through the GPS screen to the started run, with a fix at the start. */
	private MenuTrainingFree start(MenuFreeRun preRun) throws InterruptedException {
		preRun.findViewById(R.id.startButton).performClick();
		MenuLoadingGPS gps = Host.next(preRun, MenuLoadingGPS.class);
		fix(0, 5);
		Host.waitFor(() -> text(gps, R.id.gpsStatusText).equals(gps.getString(R.string.GPS_FOUND)));
		gps.findViewById(R.id.startTraining).performClick();
		MenuTrainingFree run = Host.next(gps, MenuTrainingFree.class);
		assertEquals("3", text(run, R.id.textCountdown));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, run.findViewById(R.id.layoutCountdown).getVisibility());
		fix(0, 5);
		return run;
	}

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
		Host.next(preRun, MenuProRun.class);
		MenuTrainingFree run = start(preRun);

		Intent service;
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(RunService.class.getName()));
		Notification notification = shadowOf(Robolectric.setupService(RunService.class)).getLastForegroundNotification();
		assertEquals(run.getString(R.string.BACKGROUND_NOTIFICATION), notification.extras.getString(Notification.EXTRA_TEXT));

		// 1 km in 5 minutes is 12 km/h
		run(300, 1000.0 / 300);
		int time = seconds(text(run, R.id.timeText));
		assertAbout(300, time, 5);
		assertEquals("1.00", text(run, R.id.distanceText));
		assertAbout(12, Float.parseFloat(text(run, R.id.speedText)), 0.3);

		run.findViewById(R.id.pauzeButton).performClick();
		assertEquals(run.getString(R.string.RUN_CONTINUE), text(run, R.id.pauzeButton));
		assertEquals(1, played("en_male_Paused training.mp3"));
		run(60, 0);
		assertAbout(time, seconds(text(run, R.id.timeText)), 1);
		run.findViewById(R.id.pauzeButton).performClick();
		assertEquals(1, played("en_male_Start training.mp3"));

		run.findViewById(R.id.toRightButton).performClick();
		MenuTrainingFreeGPS map = Host.next(run, MenuTrainingFreeGPS.class);
		assertEquals("Free Run", text(map, R.id.titleText));

		confirmFinish(run);
		MenuMyLogRun finished = Host.next(run, MenuMyLogRun.class);
		assertEquals("Free Run", text(finished, R.id.typeText));
		assertAbout(time, seconds(text(finished, R.id.timeText)), 1);
		assertEquals("1.00 km", text(finished, R.id.distanceText));
		assertTrue(text(finished, R.id.speedText).endsWith(" km/h"));
		assertEquals(View.VISIBLE, finished.findViewById(R.id.saveButton).getVisibility());
		finished.findViewById(R.id.saveButton).performClick();
		assertFalse(CurrentRun.runMade);
		assertTrue(finished.isFinishing());

		// The saved run is in the log after a new start, and a long press deletes it
		Host.setUp();
		UserData.isAnonymous = true;
		MenuMyLog log = Robolectric.buildActivity(MenuMyLog.class).setup().get();
		ListView list = log.getListView();
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertAbout(time, seconds(text(log, R.id.tijdText)), 1);
		assertEquals("1.00 km", text(log, R.id.afstandText));
		log.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, log.getSharedPreferences("RunTrainer_0", 0).getInt("runAmount", -1));
	}
}
