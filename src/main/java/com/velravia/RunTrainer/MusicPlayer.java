/*
 * Holds the app's single playlist in memory and stores it in the "RunTrainerPlayList" preferences.
 * It binds to MDService and keeps the service's remote interface in the static mpInterface for
 * other classes. getMusicPlayer creates the instance on first use and retries binding whenever
 * mpInterface is null. When the service connects, onServiceConnected reloads the stored list and
 * sends each track as path + "/" + songName. A track at index i is stored under "Path"+i and
 * "Song"+i, with the count under "Amount".
 */
package com.velravia.RunTrainer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

public class MusicPlayer {
	private Context currentContext; 
    /**
     * Null until the service connects, and again after onServiceDisconnected or unbindService.
     */
    public static MDSInterface mpInterface;
    PhoneStateListener listener;
    TelephonyManager telephonyManager;
    
    public boolean wasPlaying;
    private static MusicPlayer currentInstance;
    private ArrayList<Track> playList;
    /**
     * Holds bindService's result; unbindService acts only when this is true.
     */
    public static boolean isBound;
    public class Track 
    {
    	public String songName, path;
    }
    
    // Returns an instance
    public static MusicPlayer getMusicPlayer(Context _ctx) {
    	// Built with the application context, so the instance does not hold on to an activity.
    	if ( currentInstance == null )
    		currentInstance = new MusicPlayer(_ctx.getApplicationContext());
    	
    	currentInstance.refreshContext(_ctx.getApplicationContext());
    	// Asks for a new bind on each call while no interface is connected yet.
    	currentInstance.checkService(_ctx.getApplicationContext());
    	return currentInstance;
    }
    
    // Initializes musicplayer
    public MusicPlayer (Context _ctx) {
    	Log.d("DEBUG", "Created");
    	currentContext = _ctx;
    	
        playList = new ArrayList<Track>();
        if ( mpInterface == null ) {
        	Log.d("DEBUG", "Create service");
        	isBound = _ctx.bindService(new Intent(_ctx, MDService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        }
    }
    
    public void refreshContext(Context _ctx) {
    	// The first context given is kept; later ones are ignored.
    	if ( currentContext == null )
    		currentContext = _ctx;
    }
    
    public void checkService(Context _ctx) {
    	if ( mpInterface == null ) {
        	Log.d("DEBUG", "Create service");
        	isBound = _ctx.bindService(new Intent(_ctx, MDService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    	}
    }
    
    public void unbindService ( Context _ctx ) {
    	if ( isBound) {
    		_ctx.getApplicationContext().unbindService(mConnection);
    		// Cleared here because onServiceDisconnected is not called for a deliberate unbind.
    		mpInterface = null;
    		isBound = false;
    	}
    }
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            mpInterface = MDSInterface.Stub.asInterface(service);
            // Loading needs a context; without one the service connects with an empty list.
            if ( currentContext != null )
            	loadPlayList(currentContext);
        }

        public void onServiceDisconnected(ComponentName className) {
            mpInterface = null;
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
        }
    };
    
    public ArrayList<Track> getPlayList()
    {
    	return playList;
    }
    
    public void addTrack( String _path, String _song, Context _ctx)
    {
    	Track _track = new Track();
    	_track.path = _path;
    	_track.songName = _song;
    	
    	// Every add rewrites the whole stored list, so storage matches memory after each call.
    	playList.add(_track);
    	 
    	savePlayList(_ctx.getApplicationContext());
    }
    
    private void copyPlayList( Context _ctx ) {
    	// Copies the count and every Path/Song pair from "DutchRunnersPlayList" into
    	// "RunTrainerPlayList", using "Unknown" for missing values. It then marks the source
    	// "Copied", so loadPlayList runs the copy just once.
    	SharedPreferences pref = _ctx.getApplicationContext().getSharedPreferences("RunTrainerPlayList", Context.MODE_PRIVATE);
    	SharedPreferences prefOld = _ctx.getApplicationContext().getSharedPreferences("DutchRunnersPlayList", Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor _edit = pref.edit();
    	_edit.putInt("Amount", prefOld.getInt("Amount", 0));
    	
    	for (int i=0; i < prefOld.getInt("Amount", 0); i++)
    	{
    		_edit.putString("Path" + i, prefOld.getString("Path" + i, "Unknown"));
    		_edit.putString("Song" + i, prefOld.getString("Song" + i, "Unknown"));
    	}
    	
    	_edit.commit();
    	SharedPreferences.Editor _editOld = prefOld.edit();
    	_editOld.putBoolean("Copied", true);
    	_editOld.commit();
    }
    
    // Loads the playlist
    public void loadPlayList(Context _ctx)
    {
    	
    	SharedPreferences pref;
    	// The copy runs before reading, so the first load already sees the copied entries.
    	if ( !_ctx.getApplicationContext().getSharedPreferences("DutchRunnersPlayList", Context.MODE_PRIVATE).getBoolean("Copied", false)) 
    		copyPlayList(_ctx);
    	
    	pref = _ctx.getApplicationContext().getSharedPreferences("RunTrainerPlayList", Context.MODE_PRIVATE);
    	    	
    	int playListSize = pref.getInt("Amount", 0);
    	
    	// Clears instead of appending, so a reconnect does not duplicate tracks in memory.
    	if ( playList != null )
    		playList.clear();
    	else
    		playList = new ArrayList<Track>();
    	
    	for (int i=0; i < playListSize; i++)
    	{
    		Track newTrack = new Track();
    		newTrack.path = pref.getString("Path" + i, "Unknown");
    		newTrack.songName = pref.getString("Song" + i, "Unknown");
    	
    		playList.add(newTrack);
    	}
        // Uses mpInterface directly; onServiceConnected calls this right after setting it.
        for ( int i=0; i < playList.size(); i++)
		{
    		try {
				mpInterface.addSongPlaylist(playList.get(i).path + "/" + playList.get(i).songName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
    }
    
    // Save the playlist
    public void savePlayList(Context _ctx)
    {
    	SharedPreferences pref = _ctx.getSharedPreferences("RunTrainerPlayList", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	
    	// Keys past the new count can stay from a longer earlier list but are never read, because
    	// loading stops at Amount. For example, saving 2 tracks after 3 leaves Path2 unused.
    	editor.putInt("Amount", playList.size());
    	
    	for (int i=0; i < playList.size(); i++)
    	{
    		editor.putString("Path" + i, playList.get(i).path);
    		editor.putString("Song" + i, playList.get(i).songName);
    	}
    	
    	editor.commit();
    }
}
