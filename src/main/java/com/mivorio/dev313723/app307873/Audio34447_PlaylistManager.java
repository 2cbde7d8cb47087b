/*
 * Runs playlist jobs on one background worker, one queued Intent at a time: it loads a saved
 * playlist subject to an age limit, expands a playlist from string-array resources, and saves a
 * playlist to a file. Each job moves a status through setStatus, which keeps it in a field and
 * also commits it to private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from any ContextWrapper. Results go out as default-category broadcasts that
 * carry the playlist, filename, playlist id or status name as extras. Cancellation is taken in
 * onStartCommand on the main thread, which flags the serializer and builder while the worker may
 * still be busy.
 */
package com.mivorio.dev313723.app307873;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Callers start it with an ACTION_ constant and its EXTRA_ keys, then listen for the BROADCAST_
 * actions; EXTRA_STATUS holds a PlaylistStatus name.
 */
public class Audio34447_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev313723.app307873.Audio34447.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev313723.app307873.Audio34447.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev313723.app307873.Audio34447.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev313723.app307873.Audio34447.PlaylistManager.action.EXPAND";
	
	public static final String BROADCAST_LOADED = "com.mivorio.dev313723.app307873.Audio34447.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	public static final String BROADCAST_SAVED = "com.mivorio.dev313723.app307873.Audio34447.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_EXPANDED = "com.mivorio.dev313723.app307873.Audio34447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev313723.app307873.Audio34447.PlaylistManager.broadcast.ERROR";	
	public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev313723.app307873.Audio34447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev313723.app307873.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev313723.app307873.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS";
	
	private static final String PLAYLISTMANAGER_PREFS_NAME = "com.mivorio.dev313723.app307873.Audio34447.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";	
	
	/**
	 * It is volatile because the worker thread writes it while onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;	
	/**
	 * Only a CANCEL intent in onStartCommand sets this to true, and nothing in this class sets it
	 * back to false.
	 */
	private volatile boolean mCancelled;
	
	/**
	 * Each load and each save replaces it with a new instance, so it refers to the latest job when
	 * onStartCommand or onDestroy reach into it from the main thread.
	 */
	private volatile PlaylistSerializer mPlaylistSerializer;
	private volatile PlaylistBuilder mPlaylistBuilder;	
	
	/**
	 * The name is passed to IntentService, which gives it to its worker thread.
	 */
	public Audio34447_PlaylistManager() {
		super("Audio34447_PlaylistManager");	    
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// SAVING is set just before the serializer is created in savePlaylist, so a save under
		// way is left to finish here.
		if (mStatus == PlaylistStatus.SAVING) {
			// Vill inte stoppa PlaylistSerializer om vi sparar!
		} else if (mPlaylistSerializer != null) {
			// Only a running or pending serializer is marked, and this is done by writing its
			// state field directly.
			if (mPlaylistSerializer.isRunning() || mPlaylistSerializer.isPending()) {
				mPlaylistSerializer.state = TaskState.CANCELLED;
			}
		}
		if (mPlaylistBuilder != null) {
			if (mPlaylistBuilder.isRunning() || mPlaylistBuilder.isPending()) {
				mPlaylistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {					
		// Gets data from the incoming Intent		
		if (intent != null) {
			final String action = intent.getAction();
			final String actionMsg = "onHandleIntent() - action: " + action;	
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 86,400,000 ms, which is 24 × 60 × 60 × 1000, or one
				// day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {									
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Handle loading here...
				final String loadingMsg = "handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + mCancelled;
				Playlist playlist = loadPlaylist(filename, maxAge);	
				// Cancellation is checked after loading returns, so a playlist that did load is
				// dropped and reported as CANCELLED_LOADING.
				if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					final String loadedMsg = "broadcastLoaded(), status: " + mStatus;					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_PLAYLIST, playlist);						
						broadcast.putExtra(EXTRA_FILENAME, filename);						
						sendBroadcast(broadcast);
					}
				} else {					
					// loadPlaylist returns null for STALE, NOT_FOUND and ERROR_LOADING, and this
					// broadcast's status extra tells these apart.
					final String notLoadedMsg = "broadcastNotLoaded(), status: " + mStatus;
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, mStatus.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);	
				// With no playlist extra, the final else ends the job as ERROR_EXPANDING with an
				// error broadcast that carries neither a filename nor an id.
				final Playlist configPlaylist =  intent.getParcelableExtra(EXTRA_PLAYLIST);
				Playlist playlist = null;
				if (configPlaylist != null) {
					String playlistId = configPlaylist.getId();
					// A missing resource id extra reads as 0, which is never a valid resource id,
					// so getStringArray below would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. It is then rejected by savePlaylist with
					// ERROR_SAVING after the EXPANDED broadcast has already been sent.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Handle expanding here...
					final String expandingMsg = "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled;
					// A cancel that arrived before this point stops the job before any resources
					// are read.
					if (mCancelled) {					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, configPlaylist.getId());
						return;
					} else {
						if (configPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder is kept in the field rather than a local, so a
								// CANCEL handled in onStartCommand can call cancel() on it while
								// build() runs on the worker.
								mPlaylistBuilder = new PlaylistBuilder(configPlaylist.getId(), configPlaylist.getActivityClassName());
								if (mPlaylistBuilder != null) {
									final String[] mediaFiles = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descrResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlist = mPlaylistBuilder
										.setTitle(configPlaylist.getTitle())
										.setShuffleMode(configPlaylist.getShuffleMode())
										.setRepeatMode(configPlaylist.getRepeatMode())
										.setLastPlayedTrackIndex(configPlaylist.getCurrentIndex())
										.addTracks(mediaFiles, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					// Get this even if we were cancelled
					if ((mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
						// Because the builder can be cancelled mid-build from the main thread,
						// this check comes after building and uses the id read from the config
						// playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final String expandedMsg = "broadcastExpanded(), status: " + mStatus;
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST, playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast);
						}
						// The save runs on this same worker after the EXPANDED broadcast, so
						// listeners get EXPANDED first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
		
					} else {							
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handle in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			final String action = intent.getAction();
			final String actionMsg = "onStartCommand() - action: " + action;	
			// onStartCommand runs on the main thread before the Intent is queued, so a cancel
			// takes effect while the worker is busy; the queued CANCEL does nothing in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				// Avbryt pågående task
				mCancelled = true;
				if (mPlaylistSerializer != null) {
					mPlaylistSerializer.state = TaskState.CANCELLED;
				}
				if (mPlaylistBuilder != null) {					
					mPlaylistBuilder.cancel();
				}
				// stopSelf() without a start id asks to stop the whole service, not just this
				// request, and leads to onDestroy.
				stopSelf();
			}
		}
		// The super call is what queues the Intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// LOAD
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		final String msg = "loadSavedPlaylist: \"" + filename + "\", " + maxAge;
		
		Playlist loadedPlaylist = null;
		final String checkMsg = "Checking for playlist: " + filename;
		
		mPlaylistSerializer = new PlaylistSerializer();				
		if (mPlaylistSerializer != null) {
			try {
				// The time is taken before load() runs, so the time spent reading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				
				mPlaylistSerializer.load(this, filename);							
				// If the serializer was cancelled without an error, no branch sets a status, so it
				// stays LOADING and onHandleIntent reports the cancel.
				if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.hasError()) {
					// For example, a now of 100,000,000 and a timestamp of 10,000,000 give an age
					// of 90,000,000 ms, which is over the default 86,400,000, so the result is
					// STALE and null; a timestamp later than now gives a negative age, which is
					// also STALE.
					long age = (now - mPlaylistSerializer.timestamp);
					// maxAge <= 0 disables the age check
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						loadedPlaylist = mPlaylistSerializer.readPlaylist(this);
						final String idMsg = "playlist ID = " + loadedPlaylist.getId();
					
						setStatus(PlaylistStatus.FRESH);																	
					}							
				} else if (mPlaylistSerializer.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// IGNORERA FILE NOT FOUND
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				// A missing file is treated as NOT_FOUND, and onHandleIntent reports it with a
				// NOT_LOADED broadcast rather than an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();							
				setStatus(PlaylistStatus.ERROR_LOADING);
			}					
		}
		return loadedPlaylist;		
	}
	
	// SAVE
	
	private void savePlaylist(Playlist playlist, String filename) {	
		final String msg = "savePlaylist(), filename: " + filename
				+ ", playlist: " + playlist;
		
		if (playlist == null || filename == null || "".equals(filename)) {									
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			final String savingMsg = "Saving playlist to: \"" + filename + "\"";												
			// The new serializer is built around the playlist and replaces the one from any
			// earlier job.
			mPlaylistSerializer = new PlaylistSerializer(playlist);
			
			if (mPlaylistSerializer == null) {
				return;
			}
			try {						
				// Only a save() that returns without an IOException reaches SAVED, and the return
				// skips the error steps below.
				mPlaylistSerializer.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final String savedMsg = "broadcastSaved(), status: " + mStatus;
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename); 
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();							
			}						
			setStatus(PlaylistStatus.ERROR_SAVING);						
			broadcastError(filename, null);
		}
	}
	
	// Status
	
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		// getStatus reads the same private prefs file.
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// follows it and before any static check reads it.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final String msg = "broadcastError(), status: " + mStatus;
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is whatever setStatus last stored, so every caller sets the status
		// before broadcasting.
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	// Status oberoende av aktivitetslivscykeln
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		// Because EXPANDING counts as loading as well as saving, both isLoading and isSaving
		// return true during an expand.
		final PlaylistStatus status = getStatus(contextWrapper);		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving because an expand can end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The stored value outlives the service, so this reports the last status written even
		// after the service has stopped.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant, and when nothing is stored the result is UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			final String msg = "got Status from prefs: " + status;
		}
		return status;
	}	

}
