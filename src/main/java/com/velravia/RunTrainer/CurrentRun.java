/*
 * Tracks one running session as a process-wide singleton. A 100 ms timer drives update, which adds
 * up elapsed time while the run is active, reads distance from the route overlay, derives calories
 * and speed, and triggers spoken cues. Guided trainings announce each step and
 * 15/30/90-minutes-to-go cues from the training's step list. Free runs with pro feedback chime per
 * distance or time interval and announce a finish at a target. Voice clips first fade the music
 * service's volume down in 0.1 steps, and onCompletion plays the next queued clip or fades the
 * music back up. Callers obtain the object with getCurrentRun, attach a map with setMapOverlay and
 * call startCurrentRun before the run counts; finishCurrentRun builds the run record and
 * releaseCurrentRun tears everything down.
 */
package com.velravia.RunTrainer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentRun implements MediaPlayer.OnCompletionListener
{
	/**
	 * The single shared instance; getCurrentRun creates it lazily and releaseCurrentRun sets it
	 * back to null, so every static method below that dereferences it needs getCurrentRun to have
	 * run first.
	 */
	private static CurrentRun currentRunObject;
	public MapView currentMap;
	public MapRouteOverlay myLocationOverlay;
	public Date runDate;
	public static Context currentContext;
	public static MediaPlayer mp;
	public MediaPlayer soundEffects;
	public Timer updateTimer;
	public AudioManager effects;
	/**
	 * Seconds of unpaused running, accumulated by update from wall-clock differences.
	 */
	public float runTimer = 0;
	/**
	 * Metres, copied each tick from the overlay's totalDistance.
	 */
	public float runDistance = 0;
	/**
	 * Kilometres per hour, computed as 3.6 times the average metres per second.
	 */
	public float runSpeed = 0;
	public float runCalories = 0;
	
	/**
	 * The finish target: minutes in time mode, kilometres in metric distance mode, and miles when
	 * proMiles is set.
	 */
	public static float proTotal;
	/**
	 * Chime spacing: minutes in time mode, metres in metric distance mode, and yards when proMiles
	 * is set.
	 */
	public static int proInterval;
	private static String voiceLanguage;
	private static String voicePrefix;
	private static final int[] minutesToGo = {15, 30, 90};
	/**
	 * One flag per entry of minutesToGo. A set flag means that cue is done or skipped;
	 * startCurrentRun presets flags for thresholds longer than the training.
	 */
	private static boolean[] didMinutesToGo = {false, false, false};
	
	/**
	 * Music service volume, moved between 0.2 and 1 by the fade timers.
	 */
	public static float mediaVolume = 1;
	
	/**
	 * -1 means no tick has been timed yet.
	 */
	public long prevTimeStamp = -1;
	
	public static boolean proFeedback;
	public static boolean proDistance;
	public static boolean proMiles;
	/**
	 * Number of whole intervals already chimed; a chime plays only when the computed ratio rises
	 * above it.
	 */
	private int proIntervalRatio = 0;
	public float proDataPreviousDistance;
	/**
	 * Pro samples of time, distance, latitude and longitude, one at the start and one per 50 m of
	 * progress.
	 */
	public JSONArray proDataArray = new JSONArray();
	
	public static boolean runMade;
	/**
	 * Starts true so update stays idle until startCurrentRun clears it.
	 */
	public boolean runPaused = true;
	public boolean runFinished = false;
	
	/**
	 * A second gate for update, cleared by setHasToStartToFalse, which also announces the first
	 * step.
	 */
	public boolean hasToStart = true;
	
	public static boolean runIsFreeRun;
	public static int currentWeight;
	/**
	 * Index into currentTraining.stepList. When it equals the list size, all steps are complete
	 * and step logic stops.
	 */
	public static int trainingStep = 0;
	public static String runType;
	public static RunXMLData.Training currentTraining;
	
	/**
	 * playingBit marks a step announcement and playingToGo a to-go cue, so a cue arriving during
	 * the other is queued instead of interrupting it. onCompletion clears both.
	 */
	private boolean playingBit = false;
	private boolean playingToGo = false;
	/**
	 * Synchronized because update adds to it on the timer thread while onCompletion reads it from
	 * the player's callback.
	 */
	public static List<String> queuedAudio = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The clip waiting for the fade-down to finish; a newer playAudioBit call overwrites it, so
	 * only the latest clip plays.
	 */
	private static String toPlay;
	private static boolean audioPaused = false;
	/**
	 * Stepped down 0.1 per tick in the last second before a step boundary, and otherwise back
	 * toward 1 while mp is not playing.
	 */
	private float currentVolume;
	private static int volumePercentage = 75;
	
	/**
	 * playAudioBit cancels any fade-up before it starts a fade-down, and increaseVolume does
	 * nothing while a fade-down timer exists.
	 */
	public static Timer decreaseTimer;
	public static Timer increaseTimer;
	
	/**
	 * Only soundEffects gets this object as completion listener, so queue handling follows voice
	 * clips and not mp.
	 */
	public CurrentRun()
	{
		audioPaused = false;
		mp = new MediaPlayer();

		soundEffects = new MediaPlayer();
		soundEffects.setAudioStreamType(AudioManager.STREAM_MUSIC);
		soundEffects.setOnCompletionListener(this);
		
		// Reset here because the static step index outlives a released instance.
		trainingStep = 0;
		
		currentVolume = 1;
		
		updateTimer = new Timer();
		// Starts ticking immediately on the timer's own thread. update does nothing until both
		// runPaused and hasToStart are false.
		updateTimer.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				update();
			}

		}, 0, 100);
	}
	
	public static CurrentRun getCurrentRun()
	{
		if (currentRunObject == null)
		{
			currentRunObject = new CurrentRun();
			// Set only when a new instance is built; releaseCurrentRun clears it.
			runMade = true;
		}
		
		return currentRunObject;
	}
	
	/**
	 * Toggles pause. Pausing pauses mp only if it is playing and records that in audioPaused, so
	 * resuming restarts only audio this method paused itself. Each direction plays its clip in the
	 * chosen voice. The clip name starts with voiceLanguage, which startCurrentRun sets.
	 */
	public static void pauseCurrentRun(Context currContext)
	{
		currentRunObject.runPaused = !currentRunObject.runPaused;
		
		if (currentRunObject.runPaused)
		{
			if (mp.isPlaying())
			{
				mp.pause();
				audioPaused = true;
			}
			
			String voiceMale = currContext.getString(R.string.SETTING_MALE);
			String fileName = voiceLanguage + "fem_Paused training.mp3";
			SharedPreferences realSave = currContext.getSharedPreferences("RunTrainer", Context.MODE_PRIVATE);
			// The default is the male setting string, so with no saved choice the male clip is
			// chosen.
			String currentPlayer = realSave.getString("settingVoiceType", voiceMale);
			
			if (currentPlayer.equals(voiceMale))
				fileName = voiceLanguage + "male_Paused training.mp3";
			
			playAudioBit(fileName);
		}
		else
		{
			if (audioPaused)
			{
				mp.start();
				audioPaused = false;
			}
			
			
			String voiceMale = currContext.getString(R.string.SETTING_MALE);
			String fileName = voiceLanguage + "fem_Start training.mp3";
			SharedPreferences realSave = currContext.getSharedPreferences("RunTrainer", Context.MODE_PRIVATE);
			String currentPlayer = realSave.getString("settingVoiceType", voiceMale);
			
			if (currentPlayer.equals(voiceMale))
				fileName = voiceLanguage + "male_Start training.mp3";
			
			playAudioBit(fileName);
		}
	}
	
	/**
	 * Starts RunService, prepares the to-go flags, stamps the run date, resolves the voice clip
	 * prefixes, starts or resumes the playlist if it has songs, and only then unpauses the run.
	 */
	public static void startCurrentRun(Context currContext)
	{
		currContext.startService(new Intent(currContext, RunService.class));
		
		//set minutesToGo
		if (!runIsFreeRun)
		{
			if (currentTraining != null)
			{
				didMinutesToGo = new boolean[] {false, false, false};
				
				for (int i = 0; i < minutesToGo.length; i++)
				{
					// Example: with schemeTime 40 the 90-minute flag is preset, and the 15- and
					// 30-minute cues stay pending.
					if (minutesToGo[i] > currentTraining.schemeTime)
						didMinutesToGo[i] = true;
				}
			}
		}

		currentContext = currContext;
		currentRunObject.runDate = Calendar.getInstance().getTime();
		
		String voiceMale = currContext.getString(R.string.SETTING_MALE);
		// Every voice clip name is this language prefix, then voicePrefix, then the clip text plus
		// ".mp3".
		voiceLanguage = currContext.getResources().getString(R.string.LOCALISATION) + "_";
		voicePrefix = "fem_";
		SharedPreferences realSave = currContext.getSharedPreferences("RunTrainer", Context.MODE_PRIVATE);
		String currentPlayer = realSave.getString("settingVoiceType", voiceMale);
		
		if (currentPlayer.equals(voiceMale))
			voicePrefix = "male_";
		
		currentContext = currContext;
		if (MusicPlayer.getMusicPlayer(currentContext).getPlayList().size() > 0)
		{
			try
			{
				// Music restarts at full volume so the next voice clip can fade it down from 1.
				mediaVolume = 1f;
				if (!MusicPlayer.mpInterface.getLoadedSong())
					MusicPlayer.mpInterface.playFile(MusicPlayer.mpInterface.getPosition(), MusicPlayer.getMusicPlayer(currentContext).getPlayList().get(MusicPlayer.mpInterface.getPosition()).path);
				else
				{
					if (MusicPlayer.mpInterface.isPaused())
						MusicPlayer.mpInterface.pause();
				}

				MusicPlayer.mpInterface.setVolume(mediaVolume);
			} 
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
		currentRunObject.runPaused = false;
	}
	
	/**
	 * In a guided training this announces the step at trainingStep, which is step 0 on a fresh
	 * run, so stepList must not be empty.
	 */
	public static void setHasToStartToFalse()
	{
		currentRunObject.hasToStart = false;

		if (!runIsFreeRun)
		{
			String fileName = voiceLanguage + voicePrefix + currentTraining.stepList.get(trainingStep).stepName + ".mp3";
			playAudioBit(fileName);
		}
	}
	
	/**
	 * Stops the service, marks a guided training as done when it ran long enough, and builds a
	 * RunObject from the current figures for the user's history and MenuMyLogRun. The overlay must
	 * have been set, because its location array is copied.
	 */
	public static void finishCurrentRun(Context currContext)
	{
		currContext.stopService(new Intent(currContext, RunService.class));
		
		//Check if the training run finished succesfully so it gets marked
		if (!runIsFreeRun)
		{
			// Example: a 30-minute scheme needs runTimer of at least 1800 s.
			if (currentRunObject.runTimer >= (currentTraining.schemeTime * 60))
			{
				playAudioBit("Cheer.mp3");
				
				SharedPreferences runData = currContext.getSharedPreferences("RunTrainer_Ran_" + UserData.getUserData().userID, Context.MODE_PRIVATE);
				
				// The flag is written only on the first success; later runs of the same training
				// leave it untouched.
				if (!runData.getBoolean(currentTraining.getID(), false))
				{
					SharedPreferences.Editor runDataEditor = runData.edit();
					runDataEditor.putBoolean(currentTraining.getID(), true);
					runDataEditor.commit();
				}
			}
		}
		
		if (mp.isPlaying())
			mp.stop();
		
		RunObject realObject = new RunObject();
		realObject.activeRun = true;
		realObject.finishedRun = currentRunObject.runFinished;
		realObject.runCalories = currentRunObject.runCalories;
		realObject.runDate = currentRunObject.runDate;
		realObject.runDistance = currentRunObject.runDistance;
		realObject.runSpeed = currentRunObject.runSpeed;
		// Cast truncates, e.g. 1799.9 s is stored as 1799.
		realObject.runTime = (int) currentRunObject.runTimer;
		realObject.runType = runType;
		realObject.syncedRun = false;
		realObject.runCoordinates = currentRunObject.myLocationOverlay.getLocationArray();
		
		if (UserData.getUserData() != null)
		{
			UserData.getUserData().runObjects.add(0, realObject);
			// Newest runs go in front, so removing index 20 from a 21-item list drops the oldest
			// and keeps the history at 20.
			if (UserData.getUserData().runObjects.size() > 20)
				UserData.getUserData().runObjects.remove(20);
		}
		
		if (MusicPlayer.getMusicPlayer(currentContext).getPlayList().size() > 0)
		{
			try
			{
				MusicPlayer.mpInterface.stop();
			} 
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
		//Hand the finished run over to the log screen, which saves it on user action
		SharedPreferences realSave = currentContext.getSharedPreferences("RunTrainer", Context.MODE_PRIVATE);
		boolean pro = realSave.getBoolean("proTrainer", false);
		if (pro)
			realObject.jsonProData = currentRunObject.proDataArray;
		MenuMyLogRun.currentObject = realObject;
	}
	
	/**
	 * Cancels the ticking timer first so update stops running, then frees both players and
	 * location tracking. Clearing the singleton makes the next getCurrentRun build a fresh run.
	 */
	public static void releaseCurrentRun()
	{
		currentRunObject.updateTimer.cancel();
		currentRunObject.mp.release();
		currentRunObject.soundEffects.release();
		currentRunObject.myLocationOverlay.disableMyLocation();
		currentRunObject.currentMap = null;
		currentRunObject = null;
		runMade = false;
	}
	
	/**
	 * The overlay supplies totalDistance and the location array read by update and
	 * finishCurrentRun, so it must exist before the run is unpaused.
	 */
	public static void setMapOverlay(Context currContext, MapView mapView)
	{
		currentRunObject.myLocationOverlay = new MapRouteOverlay(currContext, mapView);
		currentRunObject.myLocationOverlay.enableCompass();
		currentRunObject.myLocationOverlay.enableMyLocation();
	}
	
	/**
	 * Runs every 100 ms on decreaseTimer. It lowers the music by 0.1 per tick, e.g. from 1.0 to
	 * 0.2 in about eight ticks. At 0.2 it clamps, stops its own timer and plays toPlay rather than
	 * the argument. Because 0.2 fails playAudioBit's above-0.2 test, that call takes the direct
	 * playback path.
	 */
	private static void decreaseVolumeAndPlay(String fileName)
	{
		if (mediaVolume > 0.2f)
		{
			Log.d("VOLUME", "decreasing from " + mediaVolume);
			mediaVolume -= 0.1f;
			
			try
			{
				MusicPlayer.mpInterface.setVolume(mediaVolume);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (mediaVolume <= 0.2f)
		{
			mediaVolume = 0.2f;
			
			try
			{
				MusicPlayer.mpInterface.setVolume(mediaVolume);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (decreaseTimer != null)
			{
				decreaseTimer.cancel();
				decreaseTimer = null;
			}
			
			playAudioBit(toPlay);
			
			toPlay = "";
		}
	}
	
	/**
	 * Runs every 100 ms on increaseTimer after the clip queue empties. It raises the music 0.1 per
	 * tick until it reaches 1, then cancels itself.
	 */
	private void increaseVolume()
	{
		if (decreaseTimer == null)
		{
			if (mediaVolume < 1)
			{
				Log.d("VOLUME", "increasing from " + mediaVolume);
				mediaVolume += 0.1;
				
				try
				{
					MusicPlayer.mpInterface.setVolume(mediaVolume);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (mediaVolume >= 1)
			{
				mediaVolume = 1;
				
				try
				{
					MusicPlayer.mpInterface.setVolume(mediaVolume);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if (increaseTimer != null)
				{
					increaseTimer.cancel();
					increaseTimer = null;
				}
			}
		}
	}
	
	/**
	 * When the music is louder than 0.2 and not paused, this only stores the clip and starts a
	 * fade-down that plays it later. Otherwise it plays the asset immediately through soundEffects
	 * under transient ducking focus. An empty name does nothing, and any failure is only printed.
	 */
	public static void playAudioBit(String fileName)
	{
		Log.d("AUDIO", "playing bit: " + fileName);
		
		try
		{
			if (mediaVolume > 0.2f && !fileName.equals("") && !MusicPlayer.mpInterface.isPaused())
			{
				try
				{
					if (!MusicPlayer.mpInterface.isPaused() && !fileName.equals(""))
					{
						toPlay = fileName;
						
						Log.d("AUDIO", "volume up, trying to decrease and play " + toPlay);
						
						if (increaseTimer != null)
						{
							increaseTimer.cancel();
							increaseTimer = null;
						}
						
						// A fade-down still running for an earlier clip is replaced by this one.
						if (decreaseTimer != null)
							decreaseTimer.cancel();
						decreaseTimer = new Timer();
						decreaseTimer.schedule(new TimerTask()
						{
							@Override
							public void run() 
							{
								decreaseVolumeAndPlay(toPlay);
							}
				
						}, 0, 100);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (!fileName.equals(""))
			{
				if (currentRunObject.effects == null)
					currentRunObject.effects = (AudioManager) currentContext.getSystemService(Context.AUDIO_SERVICE);
				// Playback goes ahead only if focus is granted; otherwise the clip is dropped and
				// stays in the queue if it was queued.
				if (currentRunObject.effects.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					try
					{
						AssetFileDescriptor afd = currentContext.getAssets().openFd(fileName);
						if (currentRunObject.soundEffects.isPlaying())
							currentRunObject.soundEffects.stop();
						// Reset returns the reused player to idle so a new data source can be set.
						currentRunObject.soundEffects.reset();
						currentRunObject.soundEffects.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						currentRunObject.soundEffects.prepare();
						currentRunObject.soundEffects.start();
						// Removes the first matching queue entry so onCompletion moves on to the
						// next clip.
						queuedAudio.remove(fileName);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Called every 100 ms by updateTimer.
	 */
	private void update()
	{
		if (!runPaused && !hasToStart)
		{
			//change song volume / voice output depending if a new step is close in time
			if (!runIsFreeRun)
			{
				if (trainingStep < currentTraining.stepList.size())
				{
					// Example: for a step with stepTime 5, this is when 299 ≤ runTimer < 300.
					if (runTimer >= (currentTraining.stepList.get(trainingStep).stepTime * 60 - 1) && runTimer < (currentTraining.stepList.get(trainingStep).stepTime * 60))
	    			{
	    				if (currentVolume >= 0.1f)
	    					currentVolume -= 0.1f;
	    			}
	    			else if (!mp.isPlaying() && currentVolume < 1f)
	    			{
	    				currentVolume += 0.1f;
	    				
	    				if (currentVolume > 1f)
	    					currentVolume = 1;
	    			}
	    			
					int timeSoFar = 0;
					// Adds up the seconds of completed steps, e.g. steps of 5 and 3 minutes put
					// the end of step 1 at 480 s.
					for (int x = 0; x < trainingStep; x++)
					{
						timeSoFar += currentTraining.stepList.get(x).stepTime * 60;
					}
					
					if (runTimer >= (timeSoFar + (currentTraining.stepList.get(trainingStep).stepTime * 60)))
					{
						trainingStep++;
						
						if (trainingStep < currentTraining.stepList.size())
						{
							Log.d("New step: ", "time: " + runTimer + " | step: " + trainingStep);
							
							String fileName = voiceLanguage + voicePrefix + currentTraining.stepList.get(trainingStep).stepName + ".mp3";
							playingBit = true;
							// A to-go cue in progress makes the step announcement wait in the
							// queue.
							if (playingToGo)
								queuedAudio.add(fileName);
							else
								playAudioBit(fileName);
						}
					}
					
					//check if it's time for something-to-go-feedback
					float timeToGo = (((currentTraining.schemeTime*60) - runTimer));
					
					// To-go cues begin only after 10 minutes. The loop checks the largest
					// threshold first and fires at most one cue per tick. Example with schemeTime
					// 40: 30 fires once runTimer passes 600 s (1799 s left), and 15 fires after
					// 1500 s.
					if (runTimer >= (10 * 60))
					{
						for (int x = minutesToGo.length - 1; x >= 0; x--)
						{
							if (!didMinutesToGo[x] && timeToGo < (minutesToGo[x] * 60))
							{
								didMinutesToGo[x] = true;
								
								// A step announcement in progress makes the cue wait in the queue.
								if (playingBit)
								{
									queuedAudio.add(voiceLanguage + voicePrefix + minutesToGo[x] + " minutes to go.mp3");
									playingBit = false;
									break;
								}
								else
								{
									playAudioBit(voiceLanguage + voicePrefix + minutesToGo[x] + " minutes to go.mp3");
									playingToGo = true;
									break;
								}
							}
						}
					}
				}
							
				// Fires once. Setting runFinished also freezes timing and distance in the block
				// below.
				if (!runFinished && (runTimer >= (currentTraining.schemeTime * 60)))
				{
					String voiceMale = currentContext.getString(R.string.SETTING_MALE);
					String fileName = voiceLanguage + "fem_Finished.mp3";
					SharedPreferences realSave = currentContext.getSharedPreferences("RunTrainer", Context.MODE_PRIVATE);
					String currentPlayer = realSave.getString("settingVoiceType", voiceMale);
					
					if (currentPlayer.equals(voiceMale))
						fileName = voiceLanguage + "male_Finished.mp3";
					
					playAudioBit(fileName);
					runFinished = true;
				}
			}
			else
			{
				if (proFeedback && !runFinished)
				{
					//distance
					if (proDistance)
					{
						float distanceInKm = runDistance / 1000;
						
						//distance interval
						if (proMiles)
						{
							// Converts to miles, then yards. Example: 1609.344 m gives 1 mile, or
							// 1760 yd; with proInterval 440 the ratio becomes 4. Several intervals
							// crossed in one tick still give one chime.
							distanceInKm = (float) (distanceInKm * 0.621371192);
							float distanceInYards = distanceInKm * 1760;
							
							if (proInterval > 0)
							{
								int newRatio = (int) (distanceInYards / proInterval);
								
								if (newRatio > proIntervalRatio)
								{
									proIntervalRatio = newRatio;
									
									playAudioBit("GPS.mp3");
								}
							}
							
							//total
							if (proTotal > 0)
							{
								// In this branch distanceInKm holds miles, so the target is
								// compared in miles.
								if (distanceInKm > proTotal)
								{
									String voiceMale = currentContext.getString(R.string.SETTING_MALE);
									String fileName = voiceLanguage + "fem_Finished.mp3";
									SharedPreferences realSave = currentContext.getSharedPreferences("RunTrainer", Context.MODE_PRIVATE);
									String currentPlayer = realSave.getString("settingVoiceType", voiceMale);
									
									if (currentPlayer.equals(voiceMale))
										fileName = voiceLanguage + "male_Finished.mp3";
									
									playAudioBit(fileName);
									runFinished = true;
								}
							}
						}
						else
						{
							if (proInterval > 0)
							{
								// Metres, e.g. 2350 m with proInterval 500 gives ratio 4.
								int newRatio = (int) (runDistance / proInterval);
								
								if (newRatio > proIntervalRatio)
								{
									proIntervalRatio = newRatio;
									
									playAudioBit("GPS.mp3");
								}
							}
							
							//total
							if (proTotal > 0)
							{
								if (distanceInKm > proTotal)
								{
									String voiceMale = currentContext.getString(R.string.SETTING_MALE);
									String fileName = voiceLanguage + "fem_Finished.mp3";
									SharedPreferences realSave = currentContext.getSharedPreferences("RunTrainer", Context.MODE_PRIVATE);
									String currentPlayer = realSave.getString("settingVoiceType", voiceMale);
									
									if (currentPlayer.equals(voiceMale))
										fileName = voiceLanguage + "male_Finished.mp3";
									
									playAudioBit(fileName);
									runFinished = true;
								}
							}
						}
					}
					else
					{
						//time interval
						if (proInterval > 0)
						{
							// Example: proInterval 5 chimes at 300 s, 600 s and so on.
							int newRatio = (int) (runTimer / (proInterval * 60));
							
							if (newRatio > proIntervalRatio)
							{
								proIntervalRatio = newRatio;
								
								playAudioBit("GPS.mp3");
							}
						}
						
						//total
						if (proTotal > 0)
						{
							if (runTimer > (proTotal * 60))
							{
								String voiceMale = currentContext.getString(R.string.SETTING_MALE);
								String fileName = voiceLanguage + "fem_Finished.mp3";
								SharedPreferences realSave = currentContext.getSharedPreferences("RunTrainer", Context.MODE_PRIVATE);
								String currentPlayer = realSave.getString("settingVoiceType", voiceMale);
								
								if (currentPlayer.equals(voiceMale))
									fileName = voiceLanguage + "male_Finished.mp3";
								
								playAudioBit(fileName);
								runFinished = true;
							}
						}
					}
				}
			}
			
			if (!runFinished)
			{
				// The first tick only records the timestamp, and later ticks add the elapsed
				// seconds. The last line of update also sets it while paused, so paused time is never counted.
				if (prevTimeStamp == -1)
					prevTimeStamp = System.currentTimeMillis();
				else
				{
					runTimer += ((System.currentTimeMillis() - prevTimeStamp)/1000f);
					prevTimeStamp = System.currentTimeMillis();
				}
				
				// The overlay is read every tick, so setMapOverlay must have run first.
				runDistance = myLocationOverlay.totalDistance;
				
				SharedPreferences realSave = currentContext.getSharedPreferences("RunTrainer", Context.MODE_PRIVATE);
				boolean pro = realSave.getBoolean("proTrainer", false);
				if (pro)
				{
					// Adds the start sample once, at the first recorded location; after that the
					// array is never empty.
					if (myLocationOverlay.getLocationArray().size() > 0
							&& proDataArray.length() == 0)
					{
						proDataPreviousDistance = 0;
						
						JSONObject beginData = new JSONObject();
						try
						{
							beginData.put("time", 0);
							beginData.put("distance", 0);
							beginData.put("latitude", myLocationOverlay.getLocationArray().get(0).getLatitude());
							beginData.put("longitude", myLocationOverlay.getLocationArray().get(0).getLongitude());
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						proDataArray.put(beginData);
					}
					
					// Example: samples land at the first distances past 50 m, then past 50 m
					// beyond each sample.
					if (runDistance > (proDataPreviousDistance + 50))
					{
						proDataPreviousDistance = runDistance;
						
						JSONObject realJSON = new JSONObject();
						try
						{
							realJSON.put("time", runTimer);
							realJSON.put("distance", runDistance);
							realJSON.put("latitude", myLocationOverlay.getLocationArray().get(myLocationOverlay.getLocationArray().size()-1).getLatitude());
							realJSON.put("longitude", myLocationOverlay.getLocationArray().get(myLocationOverlay.getLocationArray().size()-1).getLongitude());
						} 
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						
						proDataArray.put(realJSON);
					}
				}
				
				float runDistanceInKm = runDistance/1000f;
				// Weight in kilograms times kilometres, with 70 used when no positive weight is
				// set; e.g. 70 × 5 km = 350.
				runCalories = (currentWeight > 0 ? currentWeight : 70) * runDistanceInKm;
				// Holds runTimer in seconds, so the division gives metres per second; e.g. 5000 m
				// in 1500 s is 3.33 m/s, or 12 km/h.
				float timeInHour = 0;
				if (runTimer != 0)
					timeInHour = runTimer;
				float runSpeedInMetersPerSecond = 0;
				if (timeInHour != 0)
					runSpeedInMetersPerSecond = runDistance/timeInHour;
				runSpeed = 3.6f*runSpeedInMetersPerSecond;
			}
		}
		
		// Runs on every tick, including paused ones, so the next active tick counts only 100 ms
		// and pauses are skipped.
		prevTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Runs when a soundEffects clip ends. It plays the queue head, which playAudioBit removes once
	 * started, or it releases audio focus and starts the music fade-up.
	 */
	@Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
		playingBit = false;
		playingToGo = false;
		
		Log.d("VOLUME", "queue size: " + queuedAudio.size());
		
		if (queuedAudio.size() > 0)
			playAudioBit(queuedAudio.get(0));
		else
		{
			effects.abandonAudioFocus(null);
			
			try
			{
				increaseTimer = new Timer();
				increaseTimer.schedule(new TimerTask()
				{
					@Override
					public void run() 
					{
						increaseVolume();
					}
		
				}, 0, 100);	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    }
}
