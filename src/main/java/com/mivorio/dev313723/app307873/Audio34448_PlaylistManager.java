/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a broadcast carrying the filename, playlist id or
 * status. Loading reads a serialized playlist and keeps it only if its saved timestamp is within a
 * maximum age. Expanding builds a full playlist from a source playlist plus four string-array
 * resources, then may save it. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which the static status queries read from any context. Cancel requests act at
 * once in onStartCommand by setting a flag and marking the current serializer and builder
 * cancelled.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio34448_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions dispatched by onHandleIntent. ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.action.CANCEL";

	/**
	 * Extras read from request intents and written into result broadcasts. The four resource-id
	 * extras default to 0 when absent.
	 */
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev313723.app307873.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev313723.app307873.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev313723.app307873.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast actions sent with CATEGORY_DEFAULT. BROADCAST_ERROR covers failures and
	 * cancellations alike, told apart by the EXTRA_STATUS value.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.ERROR";
	/**
	 * Preference file that setStatus writes and getStatus reads, so other components can query the
	 * status without binding to the service.
	 */
	private static final String SHARED_PREF_NAME = "com.mivorio.dev313723.app307873.Audio34448.PlaylistManager";

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and polled by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each expand or load request so that a cancel can reach whichever builder or
	 * serializer is current.
	 */
	private volatile PlaylistBuilder builder;
	private volatile PlaylistSerializer serializer;

	/**
	 * The name passed to IntentService is used for its worker thread.
	 */
	public Audio34448_PlaylistManager() {
		super("Audio34448_PlaylistManager");
	}

	/**
	 * Returns the saved playlist only when it loads without error or cancel and is fresh enough.
	 * In every other case it returns null and leaves the reason in status: ERROR_LOADING,
	 * NOT_FOUND or STALE. A cancel leaves the status unchanged.
	 */
	private Playlist loadSavedPlaylist(String filepath, long maxAgeMillis) {
		String METHOD_TAG = "loadSavedPlaylist: \"" + filepath + "\", " + maxAgeMillis;
		Playlist result = null;
		String TAG = "PlaylistManager";
		String MSG = "Checking for playlist: " + filepath;
		if (BuildConfig.DEBUG) {
			Log.v(TAG, MSG);
		}
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// Taken before the load, so the measured age does not include the time spent
				// reading the file.
				long now = System.currentTimeMillis();
				serializer.load(this, filepath);

				// On cancel or failure the result stays null. A failure sets ERROR_LOADING; a cancel
				// is reported by the caller.
				if (serializer.isCancelled() || serializer.hasError()) {
					if (serializer.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					MSG = "mPlaylistSerializer ID = " + serializer.playlistId;
					if (BuildConfig.DEBUG) Log.v(TAG, MSG);
					// The age is measured against the timestamp stored with the playlist. For
					// example, a file saved one hour ago gives an age of 3,600,000 ms.
					long age = now - serializer.timestamp;
					// A max age of zero or less accepts any age. Otherwise the age must fall
					// between 0 and the max age. With the default of 86,400,000 ms, an age of
					// 3,600,000 is fresh and an age of 172,800,000 is stale. A timestamp in the
					// future gives a negative age and is rejected.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = serializer.readPlaylist(this);
						MSG = "playlist ID = " + result.getId();
						if (BuildConfig.DEBUG) Log.v(TAG, MSG);
						if (maxAgeMillis > 0) {
							MSG = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filepath;
							if (BuildConfig.DEBUG) {
								Log.v(TAG, MSG);
							}
						}
						setStatus(PlaylistStatus.FRESH);
					} else {
						MSG = "Playlist deemed stale, age: " + age + "ms, rejected: " + filepath;
						if (BuildConfig.DEBUG) {
							Throwable throwable = new Throwable();
							Log.d(TAG, METHOD_TAG + " - " + MSG, throwable);
						}
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, "File not found, VAVAVOOM: " + filepath);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty path, or an IOException from the serializer all fall through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		String METHOD_TAG = "savePlaylist(), filename: " + filepath;
		String TAG = "PlaylistManager";
		String MSG = "playlist: " + playlist;
		if (BuildConfig.DEBUG) {
			Log.v(TAG, MSG);
		}
		if (playlist != null && filepath != null && !"".equals(filepath)) {
			setStatus(PlaylistStatus.SAVING);
			MSG = "Saving playlist to: \"" + filepath + "\"";
			if (BuildConfig.DEBUG) {
				Log.v(TAG, MSG);
			}
			serializer = new PlaylistSerializer(playlist);
			MSG = "playlist ID = " + playlist.getId();
			if (BuildConfig.DEBUG) Log.v(TAG, MSG);
			MSG = "mPlaylistSerializer ID = " + serializer.playlistId;
			if (BuildConfig.DEBUG) Log.v(TAG, MSG);

			if (serializer == null) {
				return;
			}
			try {

				serializer.save(this, filepath);

				setStatus(PlaylistStatus.SAVED);
				MSG = "broadcastSaved(), status: " + status;
				if (BuildConfig.DEBUG) {
					Throwable throwable = new Throwable();
					Log.d(TAG, METHOD_TAG + " - " + MSG, throwable);
				}

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filepath);
				sendBroadcast(intent);
				// Returning here is what keeps the success path from reaching the error status
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filepath, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any following
	 * broadcast is sent. Callers rely on this, because broadcastError reads status for its extra.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;

		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name along with whichever of filepath and playlistId are non-null.
	 * Callers must therefore call setStatus first.
	 */
	private void broadcastError(String filepath, String playlistId) {
		String METHOD_TAG = "broadcastError(), status: " + status;
		String TAG = "PlaylistManager";
		if (BuildConfig.DEBUG) {
			Throwable throwable = new Throwable();
			Log.d(TAG, METHOD_TAG, throwable);
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filepath != null) {
			intent.putExtra(EXTRA_FILENAME, filepath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These queries read the persisted status, not the field, so they work from any ContextWrapper
	 * even when no instance of the service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading, and as saving in isSaving below, since an expand may end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that matches no PlaylistStatus constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		String METHOD_TAG = "getStatus";
		String TAG = "PlaylistManager";
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
			if (BuildConfig.DEBUG) {
				Throwable throwable = new Throwable();
				Log.d(TAG, METHOD_TAG + " - got Status from prefs: " + result, throwable);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running serializer is marked cancelled here only when the status is not
		// SAVING, so a save under way is left to finish. A builder is cancelled whenever it is
		// pending or running.
		if (status != PlaylistStatus.SAVING && serializer != null && (serializer.isPending() || serializer.isRunning())) {
			serializer.state = TaskState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String TAG = "PlaylistManager";
		if (intent != null) {
			final String action = intent.getAction();
			String MSG = "onHandleIntent() - action: " + action;
			if (BuildConfig.DEBUG) {
				Log.v(TAG, MSG);
			}
			// LOAD sets LOADING, then sends exactly one of three broadcasts: error when cancelled
			// or the filename is missing, LOADED with the playlist, or NOT_LOADED with the status.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filepath = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filepath != null && !"".equals(filepath)) {
					Playlist playlist = null;
					String METHOD_TAG = "handleLoading: \"" + filepath + "\", " + maxAgeMillis + ", mCancelled: " + cancelled;
					if (BuildConfig.DEBUG) {
						Throwable throwable = new Throwable();
						Log.d(TAG, METHOD_TAG, throwable);
					}
					playlist = loadSavedPlaylist(filepath, maxAgeMillis);
					// Cancellation takes priority over a loaded playlist. The check covers the
					// flag set by a cancel request and a cancelled mark on the serializer or
					// builder.
					if (cancelled || ((serializer != null && (serializer.isCancelled()) || (builder != null && builder.isCancelled())))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filepath, null);
					} else if (playlist != null) {
						MSG = "broadcastLoaded(), status: " + status;
						if (BuildConfig.DEBUG) {
							Throwable throwable = new Throwable();
							Log.d(TAG, MSG, throwable);
						}
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra(EXTRA_PLAYLIST, playlist);
							intent1.putExtra(EXTRA_FILENAME, filepath);
							sendBroadcast(intent1);
						}
					} else {
						MSG = "broadcastNotLoaded(), status: " + status;
						if (BuildConfig.DEBUG) {
							Throwable throwable = new Throwable();
							Log.d(TAG, MSG, throwable);
						}
						Intent intent1;
						intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME, filepath);
						sendBroadcast(intent1);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = intent.getParcelableExtra(EXTRA_PLAYLIST);
				// The id is captured early so that the cancel and error broadcasts further on can
				// name the playlist.
				String playlistId = null;
				if (source != null) {
					playlistId = source.getId();
					// Each id selects a string array. The builder receives files, titles,
					// descriptions and track types together in addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filepath = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filepath)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					String METHOD_TAG = "handleExpanding: \"" + filepath + "\", mCancelled: " + cancelled;
					if (BuildConfig.DEBUG) {
						Throwable throwable = new Throwable();
						Log.d(TAG, METHOD_TAG, throwable);
					}
					// A cancel that arrived before this point skips building entirely and returns
					// without a success or failure broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.getId());
					return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder takes its id and activity class name from the
							// source, and the chained setters copy its title, description, image
							// and shuffle mode.
							builder = new PlaylistBuilder(source.getId(), source.getActivityClassName());
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = builder.setTitle(source.getTitle())
										.setDescription(source.getDescription())
										.setImageResId(source.getImageResId())
										.setShuffleMode(source.getShuffleMode())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								MSG = "playlist ID = " + source.getId() + ", activityClassName = " + source.getActivityClassName();
								if (BuildConfig.DEBUG) Log.v(TAG, MSG);
								MSG = "mPlaylistBuilder ID = " + builder.getId();
								if (BuildConfig.DEBUG) Log.v(TAG, MSG);
								MSG = "expandedPlaylist ID = " + (expandedPlaylist == null ? null : expandedPlaylist.getId()) + ", activityClassName = " + source.getActivityClassName();
								if (BuildConfig.DEBUG) Log.v(TAG, MSG);
							}
						}
					}
					// A builder cancelled during build wins over any result it returned. A null
					// result without cancel counts as ERROR_EXPANDING.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						MSG = "broadcastExpanded(), status: " + status;
						if (BuildConfig.DEBUG) {
							Throwable throwable = new Throwable();
							Log.d(TAG, MSG, throwable);
						}
						if (expandedPlaylist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
							intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(intent1);
						}
						// The save runs only after the EXPANDED broadcast has been sent. It
						// reports its own SAVED or error broadcast, and replaces EXPANDED in the
						// stored status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filepath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the extras are checked. savePlaylist replaces it with
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filepath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filepath);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			String MSG = "onStartCommand() - action: " + action;
			String TAG = "PlaylistManager";
			if (BuildConfig.DEBUG) {
				Log.v(TAG, MSG);
			}
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared in this class, so later requests handled by the same
				// instance also see it set.
				cancelled = true;
				if (serializer != null) {
					serializer.state = TaskState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf ends the service after the queued work finishes. The cancel intent
				// itself is still passed to super below and reaches onHandleIntent, where it does
				// nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
