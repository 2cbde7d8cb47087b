/*
 * Runs as an IntentService that loads a saved playlist from a file and rejects stale copies,
 * expands an empty playlist into full tracks from string-array resources, and saves playlists,
 * reporting each outcome by broadcast. Load, expand and save intents are handled one at a time on
 * the worker thread in onHandleIntent. A cancel intent is acted on in onStartCommand on the main
 * thread, so it can flag the serializer or builder that a queued job is still using. Each step
 * records a PlaylistStatus both in mStatus and in private shared preferences, which the static is*
 * helpers read back without a service instance. Error and not-loaded broadcasts carry the name
 * held in mStatus, so setStatus must run before they are sent.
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

public class Audio34450_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched by onHandleIntent; ACTION_CANCEL does its work in onStartCommand, and the
	 * queued copy is ignored.
	 */
	final static String ACTION_LOAD              = "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.action.LOAD";
	final static String ACTION_EXPAND            = "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.action.EXPAND";
	final static String ACTION_SAVE              = "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.action.SAVE";
	final static String ACTION_CANCEL            = "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.action.CANCEL";

	/**
	 * Private preference file where setStatus mirrors the current status under PREF_STATUS, so
	 * getStatus can read it from any ContextWrapper.
	 */
	final static String PREFS_NAME               = "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager";
	final static String PREF_STATUS              = "STATUS";
	
	final static String EXTRA_FILENAME           = "com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME";
	/**
	 * Carries a PlaylistStatus constant name, not the enum itself.
	 */
	final static String EXTRA_STATUS             = "com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST           = "com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST";
	final static String EXTRA_PLAYLIST_ID        = "com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_MAX_AGE_MILLISECS  = "com.mivorio.dev313723.app307873.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource IDs of four parallel string arrays used by ACTION_EXPAND; a missing extra reads as
	 * 0.
	 */
	final static String EXTRA_FILES_RES_ID       = "com.mivorio.dev313723.app307873.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID      = "com.mivorio.dev313723.app307873.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev313723.app307873.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured together with a filename that is not the empty string.
	 */
	final static String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev313723.app307873.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	
	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT, so receivers must declare that category to
	 * match.
	 */
	final static String BROADCAST_PLAYLIST_LOADED= "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED= "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_ERROR         = "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because the main thread reads and writes these in onStartCommand and onDestroy
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistSerializer mPlaylistSerializer;
	private volatile PlaylistBuilder    mPlaylistBuilder;
	private volatile PlaylistStatus     mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class, so once set, every later load
	 * or expand on this instance reports cancellation.
	 */
	private volatile boolean            mCancelled;
	
	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public Audio34450_PlaylistManager() {
		super("Audio34450_PlaylistManager");
	}
	
	/**
	 * Returns the playlist only when the header read succeeds and the file is fresh; otherwise
	 * returns null with the status left as STALE, NOT_FOUND, ERROR_LOADING, or unchanged when the
	 * read was cancelled. The new serializer is stored in the field so a cancel intent can reach
	 * it mid-read.
	 */
	private Playlist loadSavedPlaylist(
			String inFilename, 
			long inMaxAgeMilliseconds ) {
		
		final boolean kDebug = false;
		final boolean kDebugSpam = false;
		Playlist loadedPlaylist = null;
		if (kDebug) {
			Log.d("Audio34450_PlaylistManager", "loadSavedPlaylist: \"" + inFilename + "\", " + 
					inMaxAgeMilliseconds);
		}
		final String kTag = "PlaylistManager";
		
		if (kDebugSpam) {
			Log.d(kTag, "Checking for playlist: " + inFilename);
		}
		
		// Instantiate new PlaylistSerializer object
		mPlaylistSerializer = new PlaylistSerializer();
		
		// Sanity check
		if (mPlaylistSerializer != null) {
			try {
				// Taken before the header read, so the time spent reading does not add to the
				// file's age.
				final long kNow = System.currentTimeMillis();
				
				// Read the file's header first so that a stale file can be rejected
				// without loading the playlist itself
				mPlaylistSerializer.load(this, inFilename);
				
				// If the header read was cancelled or failed, null is returned. A failure sets
				// ERROR_LOADING; a cancel is reported by the caller.
				if ( !mPlaylistSerializer.isCancelled() && 
						!mPlaylistSerializer.hasError() ) {
					if (kDebugSpam) {
						Log.d(kTag, "mPlaylistSerializer ID = " + mPlaylistSerializer.playlistId);
					}
					// The age is measured from the timestamp stored in the file's header, not from
					// the file system's modification time.
					final long kDataFileAgeMilliseconds = 
							kNow - mPlaylistSerializer.timestamp;
					
					////////////////////////////////////////////////////////////////////////////////
					// Check whether the data is stale using the following two values:             //
					// 	kDataFileAgeMilliseconds: The age of the data file in milliseconds       //
					//	inMaxAgeMilliseconds: The maximum age, in milliseconds, of the data file //
					///////////////////////////////////////////////////////////////////////////////
					final boolean kIsStale = 
							( inMaxAgeMilliseconds > 0 && 
							  ( kDataFileAgeMilliseconds < 0 ||
							    kDataFileAgeMilliseconds > inMaxAgeMilliseconds ) );
							
					// Stale only when a positive maximum is given and the age is either negative
					// (timestamp in the future) or over the limit; a maximum of 0 or less turns
					// the check off. Example: with the one-day default of 86,400,000 ms, an age of
					// 90,000,000 ms is stale and 3,600,000 ms is fresh.
					if (kIsStale) {
						// The data file is stale
						if (kDebug) {
							Log.d(kTag, "Playlist deemed stale, age: " + 
									kDataFileAgeMilliseconds + "ms, rejected: " + inFilename);
						}
						setStatus(PlaylistStatus.STALE);
					} else {
						// The data file is either not stale or staleness checking has been 
						// bypassed, so attempt to load the playlist from the file stream.
						loadedPlaylist = mPlaylistSerializer.readPlaylist(this);
						if (kDebugSpam) {
							Log.d(kTag, "playlist ID = " + loadedPlaylist.getId());
						}
						if (kDebug) {
							Log.d(kTag, "Playlist deemed fresh, age: " + 
									kDataFileAgeMilliseconds + "ms, loaded: " + inFilename);
						}
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (mPlaylistSerializer.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
					// NOT_FOUND is not an error broadcast here; the caller sends a not-loaded
					// broadcast that carries this status.
					Log.w(kTag, "File not found, VAVAVOOM: " + inFilename );
					setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Success sets SAVED, broadcasts and
	 * returns early; rejected input or an IOException falls through to ERROR_SAVING and an error
	 * broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist inPlaylist, String inFilename) {
		final boolean kDebug = false;
		final boolean kDebugSpam = false;
		if (kDebug) {
			Log.d("Audio34450_PlaylistManager", "savePlaylist(), filename: " + inFilename);
		}
		if (kDebugSpam) {
			Log.d("Audio34450_PlaylistManager", "playlist: " + inPlaylist);
		}
		if (inPlaylist != null && 
				inFilename != null && 
				!"".equals(inFilename) ) {
			setStatus(PlaylistStatus.SAVING);

			if (kDebug) {
				Log.d("Audio34450_PlaylistManager", "Saving playlist to: \"" + inFilename + "\"");
			}
			// Kept in the field so onDestroy can see it; onDestroy leaves the serializer running
			// while the status is SAVING.
			mPlaylistSerializer = new PlaylistSerializer(inPlaylist);
			if (kDebugSpam) {
				Log.d("Audio34450_PlaylistManager", "playlist ID = " + inPlaylist.getId());
				Log.d("Audio34450_PlaylistManager", "mPlaylistSerializer ID = " + mPlaylistSerializer.playlistId);
			}
			
			// Sanity check
			if (mPlaylistSerializer != null) {
				try {
					mPlaylistSerializer.save( this, inFilename );
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(inFilename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(inFilename, null);

	}
	
	/**
	 * Updates the in-memory status and the persisted copy together. commit() writes synchronously,
	 * so the stored status is current before any broadcast that follows.
	 */
	private void setStatus( PlaylistStatus inStatus ) {
		mStatus = inStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, inStatus.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastSaved( String inFilename ) {
		final boolean kDebug = false;
		if (kDebug) {
			Log.d("Audio34450_PlaylistManager", "broadcastSaved(), status: " + mStatus);
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, inFilename);
       	sendBroadcast(intent);
	}
	
	/**
	 * The status sent is whatever mStatus holds now, so callers set it first. Filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError( String inFilename, String inPlaylistID ) {
		final boolean kDebug = false;
		if (kDebug) {
			Log.d("Audio34450_PlaylistManager", "broadcastError(), status: " + mStatus);
		}
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (inFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, inFilename);
		}
		if (inPlaylistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistID);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * These helpers read the persisted status, which outlives the service, so they can report the
	 * last recorded state after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper inContext) {
		PlaylistStatus status = getStatus(inContext);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper inContext) {
		PlaylistStatus status = getStatus(inContext);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expansion can end with a save.
	 */
	static boolean isSaving(ContextWrapper inContext) {
		PlaylistStatus status = getStatus(inContext);
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * UNKNOWN when nothing has been stored yet. Otherwise the stored name is turned back into the
	 * enum with valueOf.
	 */
	private static PlaylistStatus getStatus(ContextWrapper inContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final boolean kDebug = false;

		SharedPreferences prefs = inContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			if (kDebug) Log.d("PlaylistManager", "got Status from prefs: " + result);
		}
		
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		final boolean kDebug = false;
		if (kDebug) Log.d("PlaylistManager", "onCreate()");
		
	}
	
	/**
	 * Unfinished work is cancelled here unless a save is in progress. The serializer is cancelled
	 * by setting its state directly, the builder through cancel().
	 */
	@Override
	public void onDestroy() {
		final boolean kDebug = false;
		if (kDebug) Log.d("PlaylistManager", "onDestroy()");
		
		// If we're not SAVING, and if we have a serialization that's in progress, cancel the 
		// serialization
		if ( mStatus != PlaylistStatus.SAVING && 
			 mPlaylistSerializer != null && 
			 ( mPlaylistSerializer.isPending() || 
			   mPlaylistSerializer.isRunning()) ) {
			mPlaylistSerializer.state = TaskState.CANCELLED;
		}
		
		// If PlaylistBuilder is still building, cancel its operation
		if ( mPlaylistBuilder != null && 
			 ( mPlaylistBuilder.isPending() || 
			   mPlaylistBuilder.isRunning() ) ) {
			mPlaylistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final boolean kDebug = false;
		if (intent != null) {
			String action = intent.getAction();
			
			if (kDebug) {
				Log.d("Audio34450_PlaylistManager", "onStartCommand() - action: " + action);
			}
            if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		final boolean kDebug = false;
		final boolean kDebugSpam = false;
		if (intent != null) {
            
			String action = intent.getAction();
			if (kDebug) {
				Log.d("Audio34450_PlaylistManager", "onHandleIntent() - action: " + action);
			}
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String kFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a saved file older than one day (86,400,000 ms) counts as
                // stale.
                final long kMaxAgeMilliseconds = 
                		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                				1000 * 60 * 60 * 24 ); // 1 day
                if (kFilename != null && !"".equals(kFilename)) {
                	if (kDebug) {
	            		Log.d("Audio34450_PlaylistManager", "handleLoading: \"" + kFilename + "\", " + 
	            				kMaxAgeMilliseconds + ", mCancelled: " + mCancelled);
                	}
                	Playlist playlist = loadSavedPlaylist(kFilename, kMaxAgeMilliseconds);
                	// Cancellation is checked after the load and takes precedence over a loaded
                	// playlist. A builder still marked cancelled from an earlier expand also
                	// counts.
                	if ( mCancelled || 
                		 mPlaylistSerializer != null && mPlaylistSerializer.isCancelled() ||
                		 mPlaylistBuilder != null && mPlaylistBuilder.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(kFilename, null);
                	} else {
	                	if (playlist != null) {
	                		broadcastLoaded(playlist, kFilename); 
	                	} else {
	                		// Covers stale, missing and unreadable files; the status extra tells
	                		// these apart.
	                		broadcastNotLoaded(kFilename);
	                	}
	                }
                } else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError( kFilename, null );
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
                // The incoming playlist supplies the ID, activity class name, title, description
                // and modes; its tracks come from the resource arrays.
                final Playlist _emptyPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (_emptyPlaylist != null) {
                	// ID of the playlist that is to be expanded
	                final String _expandedPlaylistID = _emptyPlaylist.getId();
	                
	                // Prepare to create expanded playlist from an empty playlist using resource IDs
	                final int kFilesResId     = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int kTitlesResId    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int kDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int kTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                // Compared to the empty string only, so a null filename still reaches
	                // savePlaylist, which then reports ERROR_SAVING.
	                final String kFilename    = intent.getStringExtra(EXTRA_FILENAME);
	                final boolean kSaveAfterExpanding = 
	                		!"".equals(kFilename) && 
	                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	            	Playlist expandedPlaylist = null;
	        		if (kDebug) {
	        			Log.d("Audio34450_PlaylistManager", 
	        					"handleExpanding: \"" + kFilename + "\", mCancelled: " + mCancelled);
	        		}
	            	// A cancel that arrives before building starts returns at once, without
	            	// creating a builder.
	            	if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _emptyPlaylist.getId());
						return;
	                } else if (_emptyPlaylist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
	                    	// Stored in the field so a cancel intent or onDestroy can stop the
	                    	// build.
	                    	mPlaylistBuilder = new PlaylistBuilder(_emptyPlaylist.getId(), _emptyPlaylist.getActivityClassName());
		                	if (mPlaylistBuilder != null) {
			                	// Each of the four IDs must name a string-array resource;
			                	// getStringArray throws Resources.NotFoundException otherwise, for
			                	// example for the default 0.
			                	String[] files = resources.getStringArray(kFilesResId);
			                	String[] titles = resources.getStringArray(kTitlesResId);
			                	String[] descriptions = resources.getStringArray(kDescriptionsResId);
			                	String[] trackTypes = resources.getStringArray(kTrackTypesResId);
			                 	// The playlist's settings are copied into the builder, then the
			                 	// four arrays are added as tracks before build().
			                 	expandedPlaylist = 
			                 			mPlaylistBuilder.
			                 				setTitle(_emptyPlaylist.getTitle()).
			                 				setDescription(_emptyPlaylist.getDescription()).
			                 				setRepeatMode(_emptyPlaylist.getRepeatMode()).
			                 				setShuffleMode(_emptyPlaylist.getShuffleMode()).
			                 				addTracks(files, titles, descriptions, trackTypes).
			                 				build();
			                 	if (kDebugSpam) {
			                 		Log.d("Audio34450_PlaylistManager", 
			                 				"playlist ID = " + _emptyPlaylist.getId() + 
			                 				", activityClassName = " + _emptyPlaylist.getActivityClassName());
				                	Log.d("Audio34450_PlaylistManager", 
				                			"mPlaylistBuilder ID = " + mPlaylistBuilder.getId());
				                	Log.d("Audio34450_PlaylistManager", 
				                			"expandedPlaylist ID = " + expandedPlaylist.getId() +
				                			", activityClassName = " + _emptyPlaylist.getActivityClassName() );
		                		}
		                	}
	                	}
	                }
	             	// A cancelled builder wins over a built playlist. A null result with no
	             	// cancel, for example when getResources() returned null, becomes
	             	// ERROR_EXPANDING.
	             	if ( mPlaylistBuilder != null && mPlaylistBuilder.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _expandedPlaylistID);
	             	} else if ( expandedPlaylist != null ) {
						// EXPANDED is broadcast before the optional save. The save then moves the
						// status to SAVING and on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
			    		if (kSaveAfterExpanding) {
			    			savePlaylist( expandedPlaylist, kFilename );
			    		}
	             	} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, _expandedPlaylistID);
	             	}
                } else {
    				// No playlist extra, so there is no ID to report.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when the
            	// playlist or filename is missing.
            	setStatus(PlaylistStatus.SAVING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist( playlist, filename );
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand()
        	}
		}
	}

	/**
	 * Sends the playlist and its ID; nothing is sent for null.
	 */
	private void broadcastExpanded(Playlist inPlaylist) {
		final boolean kDebug = false;
		if (kDebug) {
			Log.d("PlaylistManager", "broadcastExpanded(), status: " + mStatus);
		}
		if (inPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, inPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, inPlaylist.getId());
        	sendBroadcast(intent);
		}
	}

	/**
	 * Sends the playlist with the filename it came from; nothing is sent for null.
	 */
	private void broadcastLoaded(Playlist inPlaylist, String inFilename) {
		final boolean kDebug = false;
		if (kDebug) Log.d("PlaylistManager", "broadcastLoaded(), status: " + mStatus);
		if (inPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, inPlaylist);
			intent.putExtra(EXTRA_FILENAME, inFilename);
        	sendBroadcast(intent);
		}
	}

	/**
	 * The status extra gives the reason the load produced no playlist.
	 */
	private void broadcastNotLoaded(String inFilename) {
		final boolean kDebug = false;
		if (kDebug) Log.d("PlaylistManager", "broadcastNotLoaded(), status: " + mStatus);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		intent.putExtra(EXTRA_FILENAME, inFilename);
       	sendBroadcast(intent);
	}
}
