/*
 * Lets the user browse folders under external storage and add .mp3 files to the music player's
 * playlist. The static paths list holds folder names from the storage root down to the current
 * folder, and getPath joins them into an absolute path. Every click or Back key that changes paths
 * is followed by updateSongList, which relists that folder into the songs rows and into the player
 * interface's playlist. Because paths and currentPicker are static, the current folder outlives a
 * single activity instance.
 */
package com.velravia.RunTrainer;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderPicker extends ListActivity {
	
	public static String MEDIA_PATH = getPath();
	/**
	 * Folder names from the storage root downward, with the last entry being the current folder;
	 * pushed on entering a directory, popped by the "..." row or by Back.
	 */
	private static List<String> paths = new ArrayList<String>();
	
	/**
	 * Static handle to the most recently created picker, set in onCreate.
	 */
	public static FolderPicker currentPicker;
	
	/**
	 * Row labels for the list: an optional "..." row first, then the current folder's file names.
	 */
	private ArrayList<String> songs = new ArrayList<String>();
	private TextView currentFolder;
	
	/**
	 * Example: with paths ["Music", "Rock"] the result is the storage root followed by
	 * "/Music/Rock"; with an empty list it is just the root.
	 */
	private static String getPath() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// paths is still null while MEDIA_PATH is being initialised
		if (paths != null) {
			for(String folder:paths) {
				path = path + "/" + folder;
			}
		}
		return path;
	}
	
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		setContentView(R.layout.maplist);
		// getPath builds from paths rather than from this field, so browsing is unaffected by this
		// reset to the root.
		MEDIA_PATH = new String(Environment.getExternalStorageDirectory().getAbsolutePath());
		currentPicker = this;
	}
	
	private void updateLogoHeader() {
		SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
		ImageView logoHeader = (ImageView)findViewById(R.id.logoHeader);
		// Defaults to true when unset, so the layout's own image stays unless Gender was stored as
		// false.
		if (pref.getBoolean("Gender", true)==false) {
			logoHeader.setImageResource(R.drawable.male_runner_logo);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		updateLogoHeader();
		
		TextView readyButton = (TextView)findViewById(R.id.readyButton);
		readyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		currentFolder = (TextView)findViewById(R.id.mapText);
		// Runs on every start, so returning to the activity relists the current folder.
		updateSongList();

	}
	
	public void updateSongList(){
		try {
			File home = new File(getPath());
			File[] fileList = home.listFiles();
			// The playlist is rebuilt from scratch on each listing and receives every entry name,
			// folders included.
			MusicPlayer.mpInterface.clearPlaylist();
			
			if (songs.size()>0) songs.clear();
				
	        // listFiles returns null when the path is not a readable directory; then no adapter is
	        // set, although songs and the playlist have already been cleared.
	        if (fileList != null) {
		        if (paths.size() > 0){
		        	currentFolder.setText(paths.get(paths.size() - 1));
		        	// A "..." row is offered only below the root, so popping paths from that row
		        	// never runs on an empty list.
		        	songs.add("...");
		        }
		        else {
		        	currentFolder.setText("/SDCard");
		        }
				
				// Walks the array from its last element to its first, so rows appear in reverse of
				// listFiles' order.
				for (int i = fileList.length - 1; i >= 0; i--)
				{
					File file = fileList[i];
				
					Log.d("Name", "File" + file.getName());
					songs.add(file.getName());
					MusicPlayer.mpInterface.addSongPlaylist(file.getName());
				}
	
				OrderAdapter songList = new OrderAdapter(this, R.layout.song_item, songs);
				this.setListAdapter(songList);
	        }
				
		} catch (DeadObjectException de) {
			Log.e(getString(R.string.app_name), String.valueOf(de.getMessage()));
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The .mp3 suffix test runs before the "..." and directory tests.
		if (songs.get(position).endsWith(".mp3")) {
	        MusicPlayer.getMusicPlayer(this).addTrack(getPath(), songs.get(position), this);
	        
	        Toast toast = Toast.makeText(this, "Added " + songs.get(position) + " to the Playlist.", Toast.LENGTH_SHORT);
			toast.show();
		} else if (songs.get(position).equals("...")) {
			paths.remove(paths.size() - 1);
			updateSongList();
		} else {
			// Names that are neither .mp3 files nor directories do nothing when clicked.
			File file = new File(getPath() + "/" + songs.get(position));
			
			if (file.isDirectory()) {
				paths.add(songs.get(position));
				updateSongList();
			}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back climbs one folder while below the root; at the root it refreshes the
			// MusicPicker's list and closes this activity.
			if (paths.size() > 0) {
    			paths.remove(paths.size() - 1);
    			updateSongList();
        	} else {
        		MusicPicker.currentPicker.updateSongList();
        		finish();
        	}
		} else {
			// Repeated Back events and all other keys go to the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	private class OrderAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;

		public OrderAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given and inflates song_item only otherwise.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)FolderPicker.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.song_item, null);
			}
			
			String o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.text1);
	            if (tt != null) {
	                  tt.setText(o);
	            }
			}
			return v;
		}
	}
}
