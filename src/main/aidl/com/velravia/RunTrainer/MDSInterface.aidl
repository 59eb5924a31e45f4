package com.velravia.RunTrainer;

// Interface of the music service (MDService); paths in the playlist are full file paths.
interface MDSInterface {
	void clearPlaylist();
	void addSongPlaylist(String song);
	void playFile(int position, String path);
	void pause();
	boolean isPaused();
	void skipForward();
	void skipBack();
	boolean getLoadedSong();
	int getPosition();
	void setVolume(float volume);
	void stop();
}
