/*
 * Runs playlist work in the background and reports each outcome as a broadcast with
 * CATEGORY_DEFAULT. A LOAD intent reads a saved playlist through PlaylistSerializer and rejects it
 * when it is older than a maximum age. An EXPAND intent builds a full playlist from a source
 * playlist and four string-array resources through PlaylistBuilder, and can save the result
 * afterwards. A SAVE intent writes a playlist to a named file. Each step writes its status both to
 * a field and to SharedPreferences, so the static query helpers can read it from another
 * component. CANCEL is handled on the main thread, where it sets a flag and cancels the current
 * serializer and builder.
 */
package com.mivorio.dev313723.app307873;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio34451_PlaylistManager extends IntentService {

    /**
     * Holds the status of the step in progress. It is volatile because onHandleIntent writes it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and read by the LOAD and EXPAND branches on the worker thread. It is
     * never cleared here, so every later LOAD or EXPAND in this service instance is reported as
     * cancelled.
     */
    private volatile boolean mCancelled;
    /**
     * Replaced at the start of each load or save, so cancelling reaches only the serializer most
     * recently created.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    private volatile PlaylistBuilder mPlaylistBuilder;

    public Audio34451_PlaylistManager() {
        super("Audio34451_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
	public void onDestroy() {
    	// A save in progress is left to finish so the file is fully written. Only a pending or
    	// running load is cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (mPlaylistSerializer != null && (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
	    		mPlaylistSerializer.state = TaskState.CANCELLED;
	    	}
    	}
    	// The builder is cancelled whatever the status, because an unfinished expansion has
    	// nothing to keep.
    	if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
    		mPlaylistBuilder.cancel();
    	}
    	super.onDestroy();
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	String action;

    	// CANCEL is caught here on the main thread because onHandleIntent runs queued intents one
    	// at a time. A CANCEL waiting behind a LOAD would otherwise act only after that load had
    	// finished.
    	if (intent != null) {
    		action = intent.getAction();

    		if ("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager.action.CANCEL".equals(action)) {

                mCancelled = true;

		    	if (mPlaylistSerializer != null) {
		    		mPlaylistSerializer.state = TaskState.CANCELLED;
		    	}
		    	if (mPlaylistBuilder != null) {
		    		mPlaylistBuilder.cancel();
		    	}

    			stopSelf();
    		}
    	}    

        // Passing the intent on still queues it, CANCEL included. Its branch in onHandleIntent
        // then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if ("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager.action.LOAD".equals(action)) {

            	setStatus(PlaylistStatus.LOADING);

            	String fileName = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME");
                        	
            	long maxAgeMilliseconds;
            	// defaults to one day
            	maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
            	Playlist playlist=null;

            	// An empty or missing file name fails at once with ERROR_LOADING, and the
            	// serializer is never created.
            	if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);			                    															
            	} else {
	                playlist = loadSavedPlaylist(fileName, maxAgeMilliseconds);
	                
	                // The cancel check comes before the null check. A cancelled load therefore
	                // sends ERROR with CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
	                if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);			                    
					} else {
						// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						if (playlist == null) {
	                		Intent intentNotLoaded = new Intent();
	    				    intentNotLoaded.setAction("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    				    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    				    intentNotLoaded.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS", status.name());
	    				    intentNotLoaded.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", fileName);
	
	    				    sendBroadcast(intentNotLoaded);
	                	} else {
	        				Intent intentLoaded = new Intent();
	    				    intentLoaded.setAction("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    				    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    				    intentLoaded.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST", playlist);
	    				    intentLoaded.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", fileName);
	    				    
	    				    sendBroadcast(intentLoaded);
	                	}                                                    		                	
					}
            	}		            				                	
            	
			} else if ("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist=null;
            	Playlist source = intent.getParcelableExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST");
            	if (source != null) {
                	String sourcePlaylistId = source.getId();
		          	// When an extra is absent its resource id is 0. The ids are passed to
		          	// getStringArray as they are.
		          	int filesResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILES_RES_ID", 0);
		          	int titlesResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.TITLES_RES_ID", 0);
		          	int descriptionsResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		          	int trackTypesResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		          	String fileName = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME");
		          	boolean saveAfterExpanding = false;
		          	// A null file name passes this test, so the save flag is still read.
		          	// savePlaylist then reports ERROR_SAVING for the null name.
		          	if (!"".equals(fileName)) {
		          		saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		          	}

	                if (mCancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	// This uses the same id as sourcePlaylistId. The FILENAME extra is left
	                	// out, so receivers can tell this error apart from a load error.
	                	broadcastError(null, source.getId());
	                	return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
    						mPlaylistBuilder = new PlaylistBuilder(source.getId(), source.getActivityClassName());
    						if (mPlaylistBuilder != null) {
    							String[] files = res.getStringArray(filesResId);
    							String[] titles = res.getStringArray(titlesResId);
    							String[] descriptions = res.getStringArray(descriptionsResId);
    							String[] trackTypes = res.getStringArray(trackTypesResId);
    							// The builder copies the title, repeat, shuffle and auto-play
    							// settings from the source. It takes its tracks from the four
    							// arrays.
    							playlist = mPlaylistBuilder.setTitle(source.getTitle())
    									.setRepeatMode(source.getRepeatMode())
    									.setShuffleMode(source.getShuffleMode())
    									.setAutoPlay(source.getAutoPlay())
										.addTracks(files, titles, descriptions, trackTypes)
    									.build();                                                    	
    						}
						}
					}
	                // Cancellation is checked first, so a build that was cancelled reports
	                // CANCELLED_EXPANDING even if it returned a playlist.
	                if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, sourcePlaylistId);                		
	                } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);

						Intent intentExpanded = new Intent();
					    intentExpanded.setAction("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					    if (playlist != null) {
					    	intentExpanded.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST", playlist);
					    }
					    intentExpanded.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
					    sendBroadcast(intentExpanded);	                	
                                                		                					    
    					// The save runs after the EXPANDED broadcast, so receivers get the
    					// playlist first. The status then moves on to SAVING and then SAVED or
    					// ERROR_SAVING.
    					if (saveAfterExpanding) {
    						savePlaylist(playlist, fileName);
		    	   		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, sourcePlaylistId);
                	} 					    					    
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);			                    															
            	}
			} else if ("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVING is set before any serializer exists, so onDestroy leaves this save alone
            	// from the start.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = intent.getParcelableExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST");
            	String fileName = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME");
            		            	
            	savePlaylist(playlist, fileName);

			} else if ("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}                                        
		}
	}

	/**
	 * Receivers use STATUS to learn which operation failed and why. FILENAME and PLAYLIST_ID are
	 * added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intentError = new Intent();
	    intentError.setAction("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager.broadcast.ERROR");
	    intentError.addCategory(Intent.CATEGORY_DEFAULT);
	    intentError.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS", status.name());
	    if (fileName != null) {
	    	intentError.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", fileName);
	    }
	    if (playlistId != null) {
	    	intentError.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    
	    sendBroadcast(intentError);
    }    
	
    private void savePlaylist(Playlist playlist, String fileName) {
    	// A null playlist, or a null or empty name, fails without creating a serializer. The error
    	// broadcast then carries the name only if it is non-null.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);			                            	
        	broadcastError(fileName, null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);			                            	

            // The new serializer replaces the field so that onStartCommand and onDestroy act on
            // this save. onDestroy skips it while the status is SAVING.
            mPlaylistSerializer = new PlaylistSerializer(playlist);

            if (mPlaylistSerializer != null) {
                try {
                    mPlaylistSerializer.save(this, fileName);                                                    		
                    setStatus(PlaylistStatus.SAVED);			                            	

                    broadcastSaved(fileName);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);			                            	
                    broadcastError(fileName, null);                    
                }                    		
            }
    	}            	    	
    }

    /**
     * Sent only after save returns normally, with the file name the receiver asked for.
     */
    private void broadcastSaved(String fileName) {
		Intent intentSaved = new Intent();
	    intentSaved.setAction("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
	    intentSaved.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", fileName);
	    
	    sendBroadcast(intentSaved);
    }

    /**
     * commit() writes synchronously, so the new status can be read at once through getStatus from
     * another component. The field and the stored value are updated together.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
    	SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager", MODE_PRIVATE);
    	if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
    	    	editor.putString("STATUS", newStatus.name());    	
    	    	editor.commit();
        	}
    	}    	    	
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus rc = PlaylistStatus.UNKNOWN;    	    	
    	
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev313723.app307873.Audio34451.PlaylistManager", MODE_PRIVATE);
    	if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
    		String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		rc = PlaylistStatus.valueOf(statusName);
    	}
    	
    	return rc;
    }
    
    /**
     * The stored value is overwritten at each step, so these checks reflect only the latest step.
     * For example, after a successful load the status is FRESH, and isLoadingOrExpanding returns
     * false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This is also true while an expanded playlist is being saved, because the status is SAVING
     * then.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    private Playlist loadSavedPlaylist(String fileName, long maxAgeMilliseconds) {
    	Playlist rc = null;
    	
		// Created without a playlist, because this serializer only reads. Storing it in the field
		// lets CANCEL and onDestroy cancel the load.
		mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
            	// Because the time is taken before load, time spent reading the file does not
            	// count toward the playlist's age.
            	long now = System.currentTimeMillis();
            	mPlaylistSerializer.load(this, fileName);
            	// On a cancelled or failed open the result stays null. A failure sets
            	// ERROR_LOADING; a cancel is reported by the caller.
            	if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.hasError()) {
                	long age = (now - mPlaylistSerializer.timestamp);
                	// a non-positive maximum age accepts any saved playlist
                	if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
                	} else {
	                	// A playlist is read only after the age check passes, and the status
	                	// becomes FRESH.
	                	rc = mPlaylistSerializer.readPlaylist(this);
			            
						setStatus(PlaylistStatus.FRESH);
                	}
            	} else if (mPlaylistSerializer.hasError()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException fnfe) {
            	// A missing file is logged as a warning, not with a stack trace. The caller then
            	// sends PLAYLIST_NOT_LOADED with status NOT_FOUND.
            	Log.w("PlaylistManager", "File not found, VAVAVOOM: " + fileName);

            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }		                                    
		
		return rc;
    }

}
