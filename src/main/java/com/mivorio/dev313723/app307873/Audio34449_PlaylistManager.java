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
 * Handles LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and
 * reports every result as a broadcast. The current status is also written to SharedPreferences so
 * the static isLoading(), isExpanding() and isSaving() checks can read it from any component.
 */
public class Audio34449_PlaylistManager extends IntentService {
	private static final String TAG = "PlaylistManager";

	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * while onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio34449_PlaylistManager() {
		super("Audio34449_PlaylistManager");
	}

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

	static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving as well as loading, because an expand can be followed by a
        // save when SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.SAVING) ||
	           (status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in setStatus(), or readers will always see
		// UNKNOWN.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// The stored text must be a PlaylistStatus constant name, since valueOf() throws for
			// any other string.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is visible to other readers before
				// the broadcast that follows it.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancel the Service's jobs, if any, and then call the normal
	 * onDestroy() method.
	 */
	@Override
	public void onDestroy() {
		// Leave the serializer alone while a save is in progress
		if ((status != PlaylistStatus.SAVING) &&
		    (serializer != null) && (serializer.isPending() || serializer.isRunning())) {
			serializer.state = TaskState.CANCELLED;
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	
				final String filename = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours. A value of zero or less turns off
				// the age check.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename != null) && !"".equals(filename)) {
					handleLoading(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
	        } else if ("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager.action.EXPAND".equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
			
				// Retrieving the basic Playlist info
	            final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST");
	            if (playlist != null) {
	            	final String playlistId = playlist.getId();
	            
	            	// Retrieving the arrays from which the Playlist will expand 
					final int filesResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILES_RES_ID", 0);
					// Zero is not a valid resource id, so all four array ids must be supplied or
					// getStringArray() will throw.
					final int titlesResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

	            	// Retrieving optional info related to saving the expanded Playlist
	            	final String filename = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME");
	            	// A null filename still passes this test, and savePlaylist() then reports
	            	// ERROR_SAVING.
	            	final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
	            	final Playlist expandedPlaylist = handleExpanding(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
	            	// Cancellation is checked first, so it takes precedence even when the builder
	            	// still returned a playlist. A cancel before the build has been reported by
	            	// handleExpanding already.
	            	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	            	} else if (cancelled || (builder != null) && builder.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if (expandedPlaylist != null) {
	            		// This is set before saving. savePlaylist() then moves the status on to
	            		// SAVING and then SAVED or ERROR_SAVING.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		broadcastExpanded(expandedPlaylist);
	            	
	            		// Save the expanded Playlist if the caller asked for it
	            		if (savePlaylist) {
	            			savePlaylist(expandedPlaylist, filename);
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
			} else if ("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
			
				final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST");
				final String filename = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME");
	
	            savePlaylist(playlist, filename);
	        } else if ("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Cancellation is handled in onStartCommand()
	        }
		}
	}

	/**
	 * Loads a previously saved Playlist and broadcasts the result, unless
	 * the job was cancelled in the meantime.
	 */
	private void handleLoading(String filename, long maxAgeMillisecs) {
		final Playlist playlist = loadSavedPlaylist(filename, maxAgeMillisecs);
		// A playlist that was loaded successfully is still reported as cancelled if a CANCEL came
		// in during the load. This overrides the FRESH status set while loading.
		if (!cancelled && ((serializer == null) || !serializer.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
			if (playlist != null) {
				broadcastLoaded(playlist, filename);
			} else {
				// This covers STALE, NOT_FOUND and ERROR_LOADING alike. The status extra tells
				// them apart.
				broadcastNotLoaded(filename);
			}
		} else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadSavedPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the file's age.
				final long currentTime = System.currentTimeMillis();
				serializer.load(this, filename);
				if (serializer.isCancelled() || serializer.hasError()) {
					// Remember, the caller must check for cancellation, and
					// broadcast a cancellation message as appropriate
					if (serializer.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// If allowed, determine if the Playlist loaded from a file
				// was stored too long ago to be considered useful anymore 
				final long timeDiff = currentTime - serializer.timestamp;
				// A negative difference, meaning the timestamp is in the future, also counts as
				// too old. For example, with the default 24 h, a file saved 25 h ago gives
				// 90000000 > 86400000, so it is STALE.
				final boolean isTooOld = (maxAgeMillisecs > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMillisecs));
				if (isTooOld) {
					setStatus(PlaylistStatus.STALE);
				} else {	
					// Don't expand it BEFORE checking to see whether a
					// previously saved Playlist is too old to be useful
					playlist = serializer.readPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (final FileNotFoundException fnfe) {
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
		return playlist;
	}

	/**
	 * Expands the basic Playlist with the tracks from the given string
	 * array resources.
	 */
	private Playlist handleExpanding(Playlist basicPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
	    if (cancelled) {
	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	broadcastError(null, basicPlaylist.getId());
        } else if (basicPlaylist != null) {
		    final Resources resources = getResources();
		    if (resources != null) {
				builder = new PlaylistBuilder(basicPlaylist.getId(), basicPlaylist.getActivityClassName());
				if (builder != null) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
					expandedPlaylist = builder.setTitle(basicPlaylist.getTitle())
						.setRepeatMode(basicPlaylist.getRepeatMode())
						.setShuffleMode(basicPlaylist.getShuffleMode())
						.setLastPlayedTrackIndex(basicPlaylist.getCurrentIndex())
						.addTracks(files, titles, descriptions, trackTypes)
						.build();
				}
		    }
		}
	    return expandedPlaylist;
	}

	/**
	 * Saves the Playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// This is set before writing so that isSaving() is true for the whole write.
			// onDestroy() also leaves the serializer running while it is set.
			setStatus(PlaylistStatus.SAVING);
			
			serializer = new PlaylistSerializer(playlist);
			
			if (serializer == null) {
				return;
			}
			try {
				serializer.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
        // Invalid arguments and write failures both end here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	private void broadcastSaved(String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(localIntent);
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST", playlist);
            localIntent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(localIntent);
        }
	}
	
	private void broadcastNotLoaded(String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so setStatus() must be called before this broadcast.
		localIntent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS", status.name());
		localIntent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(localIntent);
	}
	
	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent localIntent = new Intent();
			localIntent.setAction("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
			localIntent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
			sendBroadcast(localIntent);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so setStatus() must be called first. Null filename or id
		// extras are left out.
		localIntent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) localIntent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) localIntent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(localIntent);
	}
	
	/**
	 * Called by the system every time a client starts the service by
	 * calling {@link android.content.Context#startService(Intent)}, providing
	 * the arguments it supplied and a unique integer token representing the
	 * start request. Do not call this method directly.
	 * 
	 * @param intent The Intent being used to start this service
	 * @param flags Additional data about this start request
	 * @param startId A unique integer representing this particular start
	 *                request
	 * @return The value returned by the IntentService implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// CANCEL is handled here because this runs on the main thread right away. In
			// onHandleIntent() it would wait in the queue behind the job it is meant to stop.
			if ("com.mivorio.dev313723.app307873.Audio34449.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
		    	// make sure there isn't anything preventing the current Thread
		    	// from allowing this action, at least in onHandleIntent()
				if (serializer != null) {
					serializer.state = TaskState.CANCELLED;
			    }
				if (builder != null) {
					builder.cancel();
			    }
				
				// Make sure if the current Thread is no longer running
				// that it doesn't leave the Service running without a
				// way to stop it
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super and is queued, but onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
