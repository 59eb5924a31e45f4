/*
 * Tests the music side: a playlist built in the folder picker, one under the app's former name
 * taken over, the list kept across a new start and handed to the bound music service; then play,
 * pause and skip on the pre-run and run screens, and the music fading for a voice clip. Songs are
 * empty files made on external storage in setUp. The player is read from the service's private
 * field, and waits go through Host.waitFor, since binding and screen updates arrive on the main
 * looper.
 */
package com.velravia.RunTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

// The run's clock reads System.currentTimeMillis; instrumenting the app's classes lets it follow the
// test's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velravia.RunTrainer")
public class MusicTest {
	/**
	 * The Music folder on external storage, remade for each test with two songs and one text file.
	 */
	private File music;

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		new RunTrainer();
		music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		// The text file sits among the songs so the picker's handling of a file that is no song
		// can be seen.
		for (String name : new String[] {"a.mp3", "b.mp3", "notes.txt"}) {
			new File(music, name).createNewFile();
		}
	}

	/**
	 * Calls the screen's own key handler with a key-down event, so the screen decides what back
	 * does.
	 */
	private static void back(android.app.Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Finds the item by its value and clicks its position; an item not listed fails the test
	 * instead of clicking nothing.
	 */
	private static void click(ListView list, String item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(item)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(item + " is not listed");
	}

	/**
	 * The service bound in Host.setUp holds its player privately, so reflection is the only handle
	 * the test has.
	 */
	private static MediaPlayer musicPlayer() throws Exception {
		Field f = MDService.class.getDeclaredField("mp");
		f.setAccessible(true);
		return (MediaPlayer) f.get(Host.musicService);
	}

	@Test
	public void playlistIsBuiltFromFoldersEditedAndKept() throws Exception {
		// A playlist of the app's former name is taken over once
		RuntimeEnvironment.getApplication().getSharedPreferences("DutchRunnersPlayList", 0).edit()
				.putInt("Amount", 1).putString("Path0", music.getPath()).putString("Song0", "old.mp3").commit();
		MenuDashboard dashboard = Host.logIn("runner", "secret");
		dashboard.findViewById(R.id.freeRunButton).performClick();
		MenuFreeRun preRun = Host.next(dashboard, MenuFreeRun.class);
		preRun.findViewById(R.id.playlistButton).performClick();
		MusicPicker picker = Host.next(preRun, MusicPicker.class);
		// The one item is the song copied from the former name's list.
		assertEquals(1, picker.getListAdapter().getCount());

		picker.findViewById(R.id.addMusic).performClick();
		FolderPicker folders = Host.next(picker, FolderPicker.class);
		// The picker starts at a root shown as /SDCard and shows only the folder's name once
		// inside.
		assertEquals("/SDCard", ((TextView) folders.findViewById(R.id.mapText)).getText().toString());
		click(folders.getListView(), "Music");
		assertEquals("Music", ((TextView) folders.findViewById(R.id.mapText)).getText().toString());
		click(folders.getListView(), "a.mp3");
		click(folders.getListView(), "notes.txt");
		click(folders.getListView(), "b.mp3");
		// One back for the Music folder entered and one more before the picker is checked as
		// finishing.
		back(folders);
		back(folders);
		assertTrue(folders.isFinishing());
		// 3 items: the copied song, a.mp3 and b.mp3; notes.txt added none, and b.mp3, clicked
		// last, is the last item.
		assertEquals(3, picker.getListAdapter().getCount());
		assertEquals("b.mp3", picker.getListAdapter().getItem(2));

		// Removing a song, and the list after a new start
		shadowOf(picker.getListView()).performItemClick(0);
		// Clicking item 0 removed the copied song, leaving a.mp3 and b.mp3, which the checks after
		// the new start read back.
		assertEquals(2, picker.getListAdapter().getCount());
		back(picker);
		// Tearing down and setting up again clears the statics as a new process would while the
		// preferences stay, so the list must come from what was saved.
		Host.tearDown();
		Host.setUp();
		MusicPlayer player = MusicPlayer.getMusicPlayer(RuntimeEnvironment.getApplication());
		// The player binds the service in the background; the wait runs the looper until the
		// binding has set the interface.
		Host.waitFor(() -> MusicPlayer.mpInterface != null);
		assertEquals(2, player.getPlayList().size());
		assertEquals("a.mp3", player.getPlayList().get(0).songName);
		assertEquals(music.getPath(), player.getPlayList().get(0).path);

		// The music service's process dies; a picker opened then binds it again
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			connection.onServiceDisconnected(new ComponentName(RuntimeEnvironment.getApplication(), MDService.class));
		}
		MusicPicker reopened = Host.open(MusicPicker.class);
		Host.waitFor(() -> MusicPlayer.mpInterface != null);
		// Left by home, it gives the service the two songs to play
		Host.stop(reopened);
		Host.restart(reopened);
		Host.stop(reopened);
		// With two songs, skipping wraps: from 0 it goes to 1, from 1 back to 0, hence (first + 1)
		// % 2.
		int first = MusicPlayer.mpInterface.getPosition();
		MusicPlayer.mpInterface.skipForward();
		assertEquals((first + 1) % 2, MusicPlayer.mpInterface.getPosition());

		MusicPicker again = Host.open(MusicPicker.class);
		again.findViewById(R.id.clearPlaylist).performClick();
		assertEquals(0, again.getListAdapter().getCount());
		// An empty list hides its own clear button.
		assertEquals(View.GONE, again.findViewById(R.id.clearPlaylist).getVisibility());
	}

	@Test
	public void musicIsPlayedPausedSkippedAndLoweredForVoiceClips() throws Exception {
		// Both songs are written straight into the list's preferences as the picker stores them.
		SharedPreferences.Editor list = RuntimeEnvironment.getApplication().getSharedPreferences("RunTrainerPlayList", 0).edit();
		list.putInt("Amount", 2).putString("Path0", music.getPath()).putString("Song0", "a.mp3")
				.putString("Path1", music.getPath()).putString("Song1", "b.mp3").commit();
		// Copied set on the former name's list keeps the takeover seen in the first test out of
		// this one.
		RuntimeEnvironment.getApplication().getSharedPreferences("DutchRunnersPlayList", 0).edit().putBoolean("Copied", true).commit();
		String a = music.getPath() + "/a.mp3", b = music.getPath() + "/b.mp3";
		// Only a.mp3 gets title and artist; the screens show these while it plays.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song A");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Pacers");
		// b.mp3 can't be read, as Android tells of a file that has gone
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(b), new IllegalArgumentException());

		MenuDashboard dashboard = Host.logIn("runner", "secret");
		dashboard.findViewById(R.id.freeRunButton).performClick();
		MenuFreeRun preRun = Host.next(dashboard, MenuFreeRun.class);
		preRun.findViewById(R.id.playButton).performClick();
		MediaPlayer player = musicPlayer();
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(a), shadowOf(player).getDataSource());
		Host.waitFor(() -> ((TextView) preRun.findViewById(R.id.songText)).getText().toString().equals("Song A"));
		assertEquals("The Pacers", ((TextView) preRun.findViewById(R.id.artistText)).getText().toString());
		// The button's picture changes after playback has started, so it is waited for.
		Host.waitFor(() -> shadowOf(preRun.findViewById(R.id.playButton).getBackground()).getCreatedFromResId() == R.drawable.music_pause);

		preRun.findViewById(R.id.playButton).performClick();
		assertFalse(player.isPlaying());
		assertTrue(MusicPlayer.mpInterface.isPaused());
		preRun.findViewById(R.id.nextButton).performClick();
		assertEquals(1, MusicPlayer.mpInterface.getPosition());
		preRun.findViewById(R.id.prevButton).performClick();
		assertEquals(0, MusicPlayer.mpInterface.getPosition());
		preRun.findViewById(R.id.playButton).performClick();
		assertTrue(MusicPlayer.mpInterface.isPaused());

		// Starting the run resumes the music; the run screen skips it too
		MenuTrainingFree run = Host.countdown(Host.start(preRun));
		assertTrue(player.isPlaying());
		Host.waitFor(() -> Host.text(run, R.id.songText).equals("Song A"));
		run.findViewById(R.id.nextButton).performClick();
		// b.mp3's data is read even though its metadata throws.
		assertEquals(DataSource.toDataSource(b), shadowOf(player).getDataSource());
		// The failed metadata read leaves the song text empty rather than stopping the run screen.
		Host.waitFor(() -> Host.text(run, R.id.songText).isEmpty());

		// A voice clip first fades the music down, and it comes back up when the clip ends
		run.findViewById(R.id.pauzeButton).performClick();
		Host.waitFor(() -> shadowOf(player).getLeftVolume() < 0.25f);
		Host.waitFor(() -> CurrentRun.getCurrentRun().soundEffects.isPlaying());
		// Host.setUp gives every media file 600000 ms, so 601 s of looper time lets the clip play
		// to its end.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
		Host.waitFor(() -> shadowOf(player).getLeftVolume() >= 1f);
	}
}
