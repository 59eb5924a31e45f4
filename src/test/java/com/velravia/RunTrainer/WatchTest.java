/*
 * Tests the phone and the watch screen together under Robolectric. One test sends music and run
 * commands from the watch and checks that the phone obeys them. The other follows a run on the
 * watch through countdown, time, distance, music track, the steps page and the final summary.
 * Before each test, setUp builds a two-song playlist in preferences, gives the first song shadow
 * metadata and sets up the RunWearable service. lesson() then brings the phone to a lesson's
 * pre-run screen with music playing, where both tests start.
 */
package com.velravia.RunTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.support.wearable.view.GridViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

// The run's clock reads System.currentTimeMillis; instrumenting the app's classes lets it follow the
// test's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velravia.RunTrainer")
public class WatchTest {
	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		new RunTrainer();
		// The song files are empty; their artist and title come only from the shadow metadata
		// below.
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		SharedPreferences.Editor list = RuntimeEnvironment.getApplication().getSharedPreferences("RunTrainerPlayList", 0).edit();
		for (int i = 0; i < 2; i++) {
			new File(music, "song" + i + ".mp3").createNewFile();
			// Entry i is stored as Path<i> and Song<i>, and Amount holds the count. For i = 0 this
			// gives Path0 = <external>/Music and Song0 = song0.mp3.
			list.putString("Path" + i, music.getPath()).putString("Song" + i, "song" + i + ".mp3");
		}
		list.putInt("Amount", 2).commit();
		// The DataSource path must match the song's full path for the shadow retriever to return
		// this metadata. Only song0 has any, and the watch shows it as "artist - title".
		DataSource song = DataSource.toDataSource(music.getPath() + "/song0.mp3");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Pacers");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song Zero");
		RuntimeEnvironment.getApplication().getSharedPreferences("DutchRunnersPlayList", 0).edit().putBoolean("Copied", true).commit();
		// Android starts the phone's listener service when the watch talks to it
		Robolectric.setupService(RunWearable.class);
	}

	/**
	 * Returns the drawable resource an ImageView was created from, so icons can be compared with
	 * R.drawable ids.
	 */
	private static int image(android.app.Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Moves 280 px to the left within 100 ms. The GridViewPager stub moves one column forward when
	 * the move is wider than a quarter of its width.
	 */
	private static void swipeLeft(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 20, 100, 0));
	}

	/** A lesson on the phone, up to its pre-run screen with the music playing. */
	private static MenuFreeRun lesson() {
		MenuDashboard dashboard = Host.anonymous();
		// Set before Host.open so the schema screen opens on scheme 0.
		MenuMyCoachSchema.currentTraining = 0;
		MenuMyCoachSchema schema = Host.open(MenuMyCoachSchema.class);
		// Group 0, child 0: the first lesson of the first week.
		schema.onChildClick(schema.getExpandableListView(), null, 0, 0, 0);
		MenuFreeRun preRun = Host.next(schema, MenuFreeRun.class);
		preRun.findViewById(R.id.playButton).performClick();
		return preRun;
	}

	@Test
	public void phoneAnswersTheWatchsMusicAndRunCommands() throws Exception {
		// Starts the run from the pre-run screen and lets the countdown finish, returning the
		// phone's run screen.
		MenuTrainingFree run = Host.countdown(Host.start(lesson()));
		RuntrainerWear watch = Host.open(RuntrainerWear.class);
		// The watch learns the phone's state later, so the test waits until the music button shows
		// pause, meaning music plays.
		Host.waitFor(() -> image(watch, R.id.imagePauseMusic) == R.drawable.music_pause);
		assertEquals(R.drawable.button_pause, image(watch, R.id.imagePause));

		watch.findViewById(R.id.imagePauseMusic).performClick();
		Host.waitFor(() -> image(watch, R.id.imagePauseMusic) == R.drawable.music_play);
		assertTrue(MusicPlayer.mpInterface.isPaused());
		watch.findViewById(R.id.imageNextMusic).performClick();
		// With two songs, Next moves the play position from 0 to 1 and Prev brings it back to 0.
		Host.waitFor(() -> getPosition() == 1);
		watch.findViewById(R.id.imagePrevMusic).performClick();
		Host.waitFor(() -> getPosition() == 0);

		watch.findViewById(R.id.imagePause).performClick();
		// Pausing from the watch pauses the run on the phone, whose pause button then offers to
		// continue.
		Host.waitFor(() -> image(watch, R.id.imagePause) == R.drawable.button_resume);
		assertTrue(CurrentRun.getCurrentRun().runPaused);
		assertEquals(run.getString(R.string.RUN_CONTINUE), Host.text(run, R.id.pauzeButton));

		watch.findViewById(R.id.imageFinish).performClick();
		// Finish on the watch first shows a confirmation layout; only imageYes ends the run. The
		// phone then moves to the run log and the watch to its stats.
		assertEquals(View.VISIBLE, watch.findViewById(R.id.layoutFinish).getVisibility());
		watch.findViewById(R.id.imageYes).performClick();
		Host.next(run, MenuMyLogRun.class);
		Host.next(watch, RuntrainerWearStats.class);
	}

	/**
	 * Wraps the checked RemoteException in a RuntimeException so the call can sit inside a waitFor
	 * lambda.
	 */
	private static int getPosition() {
		try {
			return MusicPlayer.mpInterface.getPosition();
		} catch (android.os.RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void watchShowsTheRunAndItsSummary() throws Exception {
		MenuFreeRun preRun = lesson();
		RuntrainerWear watch = Host.open(RuntrainerWear.class);
		LinearLayout dots = (LinearLayout) watch.findViewById(R.id.layoutPager);
		// Two page dots before the run; a third appears once the countdown ends.
		assertEquals(2, dots.getChildCount());
		assertEquals("0:00", Host.text(watch, R.id.textTime));
		// Left and come back to, the watch still hears the phone
		Host.stop(watch);
		Host.restart(watch);

		MenuTrainingFree run = Host.start(preRun);
		Host.waitFor(() -> watch.findViewById(R.id.layoutCountdown).getVisibility() == View.VISIBLE);
		// The watch shows the phone's countdown from its first value.
		assertEquals("3", Host.text(watch, R.id.textCountdown));
		Host.countdown(run);
		Host.waitFor(() -> dots.getChildCount() == 3);
		Host.run(60, 5);
		// Watch values come from the phone's messages, so the test waits for the expected time
		// rather than asserting it at once.
		Host.waitFor(() -> Host.text(watch, R.id.textTime).equals("1:03"));
		assertEquals("0.30 KM", Host.text(watch, R.id.textKM));
		// With the phone's run screen off, the watch still follows the run
		Host.stop(run);
		Host.run(20, 5);
		Host.waitFor(() -> Host.text(watch, R.id.textTime).equals("1:23"));
		// 100 m more, which the fixes' maths makes just under 0.40
		assertEquals("0.39 KM", Host.text(watch, R.id.textKM));
		Host.restart(run);
		// After the run screen restarts, the countdown layout stays hidden.
		assertEquals(View.GONE, watch.findViewById(R.id.layoutCountdown).getVisibility());
		Host.waitFor(() -> Host.text(watch, R.id.textMusicTrack).equals("The Pacers - Song Zero"));

		GridViewPager pager = (GridViewPager) watch.findViewById(R.id.gridViewPager);
		// Two swipes move from column 0 to column 2, the steps page, which lights the third dot.
		swipeLeft(pager);
		swipeLeft(pager);
		assertEquals(R.drawable.bullet_active, shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
		assertEquals("Run", Host.text(watch, R.id.textStep1));
		assertEquals("Walk", Host.text(watch, R.id.textStep2));
		assertEquals("Cool down", Host.text(watch, R.id.textStep3));

		// Ending the run on the phone needs its dialog confirmed. The watch's stats then keep the
		// last time and distance, with "km" in lower case unlike the run page's "KM".
		run.findViewById(R.id.finishButton).performClick();
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		RuntrainerWearStats stats = Host.next(watch, RuntrainerWearStats.class);
		assertEquals("1:23", Host.text(stats, R.id.textTime));
		assertEquals("0.39 km", Host.text(stats, R.id.textKM));
	}
}
