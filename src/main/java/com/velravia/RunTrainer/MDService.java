/*
 * Plays a list of audio file paths through one MediaPlayer, which other components control through
 * the binder that onBind returns. Clients fill the playlist with clearPlaylist and
 * addSongPlaylist, start an entry with playFile, then pause, skip or stop it. When a song ends,
 * onCompletion moves to the next entry and wraps round at the end of the list. The binder methods
 * and the completion callback share the player, the playlist, the current position and the loaded
 * and paused flags.
 */
package com.velravia.RunTrainer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

/**
 * Music service: plays its playlist of full file paths, moving on to the next song when one ends.
 */
public class MDService extends Service implements MediaPlayer.OnCompletionListener {
	private MediaPlayer mp;
	private final ArrayList<String> playlist = new ArrayList<String>();
	private int position;
	private boolean loaded, paused;

	@Override
	public void onCreate() {
		super.onCreate();
		mp = new MediaPlayer();
		mp.setOnCompletionListener(this);
	}

	@Override
	public void onDestroy() {
		mp.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void play(int pos) {
		if (playlist.isEmpty()) return;
		// Wraps any index into the playlist, negative ones included: with 3 songs, -1 gives (-1 %
		// 3 + 3) % 3 = 2, and 3 gives (0 + 3) % 3 = 0.
		position = (pos % playlist.size() + playlist.size()) % playlist.size();
		try {
			// The player has to be reset before setDataSource, because it may still hold the
			// previous song.
			mp.reset();
			mp.setDataSource(playlist.get(position));
			mp.prepare();
			mp.start();
			loaded = true;
			paused = false;
		} catch (Exception e) {
			Log.e("MDService", "Cannot play " + playlist.get(position), e);
			// After a failed song, pause does nothing and skip only moves the position, until a
			// later play succeeds.
			loaded = false;
		}
	}

	public void onCompletion(MediaPlayer player) {
		play(position + 1);
	}

	private final MDSInterface.Stub binder = new MDSInterface.Stub() {
		public void clearPlaylist() {
			playlist.clear();
		}

		public void addSongPlaylist(String song) {
			playlist.add(song);
		}

		// Plays the playlist entry at this position
		public void playFile(int pos, String path) {
			play(pos);
		}

		// Pauses a playing song, resumes a paused one
		public void pause() {
			if (!loaded) return;
			if (paused) {
				mp.start();
			} else {
				mp.pause();
			}
			paused = !paused;
		}

		public boolean isPaused() {
			// A player that is stopped or has failed counts as paused.
			return !loaded || paused;
		}

		public void skipForward() {
			skip(1);
		}

		public void skipBack() {
			skip(-1);
		}

		private void skip(int step) {
			if (playlist.isEmpty()) return;
			position = ((position + step) % playlist.size() + playlist.size()) % playlist.size();
			// When nothing is loaded, a skip only moves the position that getPosition reports.
			if (loaded) play(position);
		}

		public boolean getLoadedSong() {
			return loaded;
		}

		public int getPosition() {
			return position;
		}

		public void setVolume(float volume) {
			mp.setVolume(volume, volume);
		}

		public void stop() {
			if (loaded) mp.stop();
			loaded = false;
			paused = false;
		}
	};
}
