/*
 * Shows the shared MusicPlayer playlist as a list of song names. Tapping an .mp3 entry removes it,
 * one label opens FolderPicker to add music, and another empties the list. While the screen is
 * open, updateSongList empties the playback service's own list. Leaving by back (onKeyDown) or by
 * any other exit (onStop) sends every stored track back to the service as path + "/" + songName.
 * Removals made by tapping are saved to preferences straight away through savePlayList.
 */
package com.velravia.RunTrainer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

public class MusicPicker extends ListActivity {
    
	/**
	 * Static fields are initialized in order, so getPath runs while paths is still null and
	 * returns only the external storage root; onCreate later assigns the same root again.
	 */
	public static String MEDIA_PATH = getPath();
    private static List<String> paths = new ArrayList<String>();
    private ArrayList<String> songs = new ArrayList<String>();
    private TextView clearList;
    /**
     * Set to the latest instance in onCreate, giving other classes a static handle to the open
     * picker.
     */
    public static MusicPicker currentPicker;
    
    private boolean showPlayList;
    
    /**
     * Appends each entry of paths as a folder under the storage root, e.g. root "/sdcard" with
     * paths ["Music", "Run"] gives "/sdcard/Music/Run". The null check covers the call from
     * MEDIA_PATH's initializer, which runs before paths exists.
     */
    private static String getPath()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if ( paths != null )
        {
            for( String folder : paths )
            {
                path += "/" + folder;
            }
        }

        return path;
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.songlist);
      
		MEDIA_PATH = new String(Environment.getExternalStorageDirectory().getAbsolutePath());
		currentPicker = this;
		showPlayList = true;
   
    }

    private void updateLogoHeader()
    {
    	SharedPreferences pref = getSharedPreferences("RunTrainer", MODE_PRIVATE);
    	ImageView logoHeader = (ImageView)findViewById(R.id.logoHeader);
    	
    	// The default of true keeps the layout's logo; only a stored false switches to the male
    	// logo.
    	if ( pref.getBoolean("Gender", true) == false)
    		logoHeader.setImageResource(R.drawable.male_runner_logo);
    }
    
    
    @Override
    public void onStart() {
    	super.onStart();
    	updateLogoHeader();
    	
    	TextView addMusic = (TextView)findViewById(R.id.addMusic);
        addMusic.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent i = new Intent(MusicPicker.this, FolderPicker.class);
				startActivity(i);
			}
        });
        
        clearList = (TextView)findViewById(R.id.clearPlaylist);
        clearList.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Empties only the in-memory list; nothing is written to preferences here.
				MusicPlayer.getMusicPlayer(MusicPicker.this).getPlayList().clear();
				updateSongList();
			}
        });
    	updateSongList();
    }

    public void onResume() {
    	 super.onResume();
    }

    /**
     * isFinishing is true after the back key, where onKeyDown has already re-sent the list, so
     * this sync covers the other ways of leaving.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	// Leaving by home or another app gives the service the stored list back too, as back does
    	if ( !isFinishing() && MusicPlayer.mpInterface != null ) {
    		try {
    			MusicPlayer.mpInterface.clearPlaylist();
    			// Tracks go to the service in stored order, each as folder path joined to song
    			// name.
    			for ( MusicPlayer.Track track : MusicPlayer.getMusicPlayer(this).getPlayList() )
    				MusicPlayer.mpInterface.addSongPlaylist(track.path + "/" + track.songName);
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    	}
    }
    public void updateSongList ()
    {
    	try {
	      if ( showPlayList )
	      {
	    	  // The service's playlist is emptied here and refilled from the stored list when the
	    	  // picker is left. Before the service has connected there is nothing to empty.
	    	  if ( MusicPlayer.mpInterface != null )
	    		  MusicPlayer.mpInterface.clearPlaylist();
	    	  
	    	  // songs is rebuilt from scratch on every refresh, so index i in songs is index i in
	    	  // getPlayList; onListItemClick depends on this.
	    	  if ( songs.size() > 0 )
	    		  songs.clear();
	    	  
	    	  for ( int i=0; i < MusicPlayer.getMusicPlayer(this).getPlayList().size(); i++)
	    	  {
	    		  // Only the song name is shown; the folder path stays in the Track.
	    		  songs.add( MusicPlayer.getMusicPlayer(this).getPlayList().get(i).songName);
	    	  }
	    	  OrderAdapter songList = new OrderAdapter(this, R.layout.song_item, songs);
	    	  this.setListAdapter(songList);
	    	  
	    	  // The clear label is hidden when there is nothing to clear.
	    	  if ( songs.size() > 0)
	    		  clearList.setVisibility(View.VISIBLE);
	    	  else
	    		  clearList.setVisibility(View.GONE);
	      }
    	} catch (DeadObjectException f) {
    		// DeadObjectException is a subclass of RemoteException, so it must be caught first; it
    		// is only logged under the app name.
    		Log.e(MusicPicker.this.getString(R.string.app_name), String.valueOf(f.getMessage()));
    	} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

      
    private class OrderAdapter extends ArrayAdapter<String> {

        private ArrayList<String> items;

        public OrderAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row is reused as it is, and only a null convertView causes a new
                // song_item row to be inflated.
                if (v == null) {
                	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.song_item, null);
                }
                String p = items.get(position);
                if (p!= null) {
                        TextView tt = (TextView) v.findViewById(R.id.text1);
                        
                        if (tt != null) {
                              tt.setText(p);                            
                        }
                }
                return v;
        }
}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	// Entries whose name does not end in ".mp3" ignore taps. Because positions match, the
    	// removed track is the one shown at that row.
    	if ( showPlayList  && songs.get(position).endsWith(".mp3"))
 	   {
    		 Toast toast = Toast.makeText(MusicPicker.this, "Removed " +  MusicPlayer.getMusicPlayer(this).getPlayList().get(position).songName + " from the Playlist.", Toast.LENGTH_SHORT);
    		 toast.show();
    		 
    		 MusicPlayer.getMusicPlayer(this).getPlayList().remove(position);
    		 // Rewrites the stored count and keys. For example, removing index 0 of three tracks
    		 // shifts the other two down and stores Amount 2.
    		 MusicPlayer.getMusicPlayer(this).savePlayList(this);
    		 
    		 updateSongList();
 	   }
    }
    public boolean onKeyDown(int keyCode, KeyEvent e) {
    	boolean res = true;
      // A repeat count of 0 means a held key acts only once.
      if (keyCode == KeyEvent.KEYCODE_BACK && e.getRepeatCount() == 0) {
    	  	try {
				MusicPlayer.mpInterface.clearPlaylist();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
    	  	// Re-sends the full stored list before finishing, so the service ends up with what the
    	  	// picker showed.
    	  	for ( int i=0; i < MusicPlayer.getMusicPlayer(this).getPlayList().size(); i++)
    	  	{
    	  		try {
					MusicPlayer.mpInterface.addSongPlaylist( MusicPlayer.getMusicPlayer(this).getPlayList().get(i).path + "/" +  MusicPlayer.getMusicPlayer(this).getPlayList().get(i).songName);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
    	  	}
    	  this.finish();		
    	  res = true;
      }
      else
      {
        // All other keys keep the default ListActivity handling.
        res = super.onKeyDown(keyCode, e);
      }
      return res;
    }
}
