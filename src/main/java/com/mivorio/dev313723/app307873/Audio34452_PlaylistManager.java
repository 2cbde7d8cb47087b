/*
 * Loads, expands and saves playlists on a background worker thread and reports each outcome as a
 * broadcast. LOAD, EXPAND and SAVE intents reach onHandleIntent: loading goes through
 * loadSavedPlaylist, expanding builds a new playlist from string-array resources with
 * PlaylistBuilder and may then call savePlaylist, and saving calls savePlaylist directly. Every
 * status change goes through setStatus, which writes both the field and private shared
 * preferences, so the static isLoading, isSaving and isExpanding helpers can read it from any
 * context. A CANCEL intent is handled in onStartCommand on the main thread, which sets the shared
 * volatile flag and cancels the current serializer and builder; the worker checks them after each
 * step.
 */
package com.mivorio.dev313723.app307873;

import static com.mivorio.dev313723.app307873.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio34452_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
     * this instance reports a cancellation; volatile because the main thread writes it and the
     * worker thread reads it.
     */
    private volatile boolean
            cancelled;

    /**
     * Holds the builder from the latest EXPAND so onStartCommand and onDestroy can cancel it
     * mid-build; it is kept after the expand ends, so a later LOAD also checks whether it was
     * cancelled.
     */
    private volatile PlaylistBuilder
            builder;

    /**
     * Replaced by each load or save, so a CANCEL or onDestroy only reaches the most recent
     * serializer.
     */
    private volatile PlaylistSerializer
            serializer;

    /**
     * Mirrors the value stored in preferences and starts as UNKNOWN until the first setStatus
     * call; onDestroy reads it to decide whether to spare a running save.
     */
    private volatile PlaylistStatus
            status = UNKNOWN;


    // ------------------------------------------------------------------------
    public Audio34452_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super(Audio34452_PlaylistManager.class.getSimpleName());
    }


    // ------------------------------------------------------------------------
    private Playlist loadSavedPlaylist(String filename, long maxAgeStaleInMillisecs) {
        // Returns the saved playlist only when the file loads without error and is young enough;
        // otherwise it returns null and leaves status as STALE, ERROR_LOADING or NOT_FOUND, or as
        // LOADING when the serializer was cancelled.
        String loadMessage = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeStaleInMillisecs;

        Playlist playlist = null;

        String checkMessage = "Checking for playlist: " + filename;

        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                serializer.load(this, filename);

                // A cancelled or failed serializer returns null; a failure sets ERROR_LOADING.
                // The caller then reports either a cancellation or PLAYLIST_NOT_LOADED.
                if (!serializer.isCancelled() && !serializer.hasError()) {
                    String serializerMessage = "mPlaylistSerializer ID = " + serializer.playlistId;

                    long ageMillisecs = now - serializer.timestamp;
                    // Since && binds tighter than ||, a limit of zero or less turns the age check
                    // off. With the default limit of 86400000 ms, a file written 3600000 ms ago
                    // passes, while one written 90000000 ms ago is stale. A negative age, from a
                    // timestamp ahead of the clock, is stale unless the check is off.
                    if (maxAgeStaleInMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeStaleInMillisecs) {
                        // The playlist is read only after the age check passes.
                        playlist = serializer.readPlaylist(this);

                        String idMessage = "playlist ID = " + playlist.getId();
                        String freshMessage = "Playlist deemed fresh, age: " + ageMillisecs + "ms, loaded: " + filename;
                        setStatus(FRESH);
                    } else {
                        String staleMessage = "Playlist deemed stale, age: " + ageMillisecs + "ms, rejected: " + filename;
                        setStatus(STALE);
                    }
                } else if (serializer.hasError()) {
                    // A cancelled serializer without an error leaves status unchanged; the caller
                    // then detects the cancellation through serializer.isCancelled().
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * and an error broadcast. A successful save returns early after broadcasting PLAYLIST_SAVED,
     * and an IOException also falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String saveMessage = "savePlaylist(), filename: " + filename;
        String playlistMessage = "playlist: " + playlist;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(SAVING);
            String savingMessage = "Saving playlist to: \"" + filename + "\"";
            // The new serializer replaces the field, so a CANCEL arriving during the save reaches
            // this instance.
            serializer = new PlaylistSerializer(playlist);
            String idMessage = "playlist ID = " + playlist.getId();
            String serializerMessage = "mPlaylistSerializer ID = " + serializer.playlistId;

            if (serializer == null) {
                return;
            }
            try {
                serializer.save(this, filename);
                // Status is stored as SAVED before the broadcast goes out, so a receiver that
                // queries the status already sees SAVED.
                setStatus(SAVED);
                String savedMessage = "broadcastSaved(), status: " + status;
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached after invalid arguments or a failed save.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before preferences, so onDestroy sees the new value even while the
        // write is still running.
        this.status = status;
        // Store in shared prefs.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the stored status is in place before the
                // caller sends any broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status name and adds the filename and playlist ID
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        String errorMessage = "broadcastError(), status: " + status;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    // ------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the stored status rather than a service instance, so they work from
        // any component and still return the last status after the service has stopped.
        return (getStatus(context) == EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return ((status == LOADING) || (status == EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == SAVING) || (status == EXPANDING));
    }

    // ------------------------------------------------------------------------
    private static PlaylistStatus getStatus(ContextWrapper context) {
        // With no stored key the result stays UNKNOWN. The stored value always comes from
        // status.name() in setStatus, so valueOf maps it back to the same constant.
        PlaylistStatus result = UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            String statusMessage = "got Status from prefs: " + result;
        }
        return result;
    }

    // ------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; other running or pending work is cancelled.
        if ((!status.equals(SAVING))) {
            if (serializer != null) {
                if (serializer.isRunning() || serializer.isPending()) {
                    serializer.state = TaskState.CANCELLED;
                }
            }
        }
        // The builder is cancelled whatever the status, unlike the serializer above.
        if ((builder != null)) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String actionMessage = "onHandleIntent() - action: " + action;
            if ("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are checked, so isLoading reports true for
                // the whole request.
                setStatus(LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to 86400000 ms, or 24 hours; a value
                // of zero or less accepts a playlist of any age.
                final long maxAgeStale = intent.getLongExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename is rejected before any serializer is made, so this
                // path never reports a cancellation.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                String loadingMessage = "handleLoading: \"" + filename
                        + "\", " + maxAgeStale
                        + ", mCancelled: " + cancelled;

                Playlist playlist = loadSavedPlaylist(filename, maxAgeStale);

                // A cancellation wins even when a playlist was loaded. It is detected from the
                // flag, from the serializer, or from a builder left over from an earlier EXPAND.
                if ((cancelled)
                        || ((serializer != null) && (serializer.isCancelled()))
                        || ((builder != null) && (builder.isCancelled()))) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // On success the status stays FRESH and the playlist travels as a parcelable
                    // extra.
                    if (playlist != null) {
                        String loadedMessage = "broadcastLoaded(), status: " + status;
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST", playlist);
                            intent2.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                        }
                    }
                    else {
                        // The status extra lets receivers tell a stale file (STALE), a missing
                        // file (NOT_FOUND) and a failed read (ERROR_LOADING) apart.
                        String notLoadedMessage = "broadcastNotLoaded(), status: " + status;
                        Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    }
                }
            } else if ("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING makes isLoading, isSaving and isExpanding all report true while the
                // request runs.
                setStatus(EXPANDING);

                final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST");
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.getId();

                    // Each resource ID defaults to 0 when absent; all four are passed to
                    // getStringArray below, so each must name a string-array resource.
                    final int aFilesResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int aTitlesResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int aDescriptionsResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int aTrackTypesResId = intent.getIntExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than ""; a null filename still
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ((!"".equals(filename))
                                    && ((intent.getBooleanExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))));

                    String expandingMessage = "handleExpanding: \"" + filename
                            + "\", mCancelled: " + cancelled;

                    // Checked before any building, so an earlier CANCEL stops the expand at once;
                    // the error broadcast carries the playlist ID but no filename.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else {
                        if ((playlist != null)) {
                            final Resources res = getResources();
                            if (res != null) {

                                // The builder is stored in the field before building starts, so a
                                // CANCEL arriving mid-build can reach it.
                                builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                                if (builder != null) {
                                    final String[] filesArray = res.getStringArray(aFilesResId);
                                    final String[] titlesArray = res.getStringArray(aTitlesResId);
                                    final String[] descriptionsArray = res.getStringArray(aDescriptionsResId);
                                    final String[] type = res.getStringArray(aTrackTypesResId);
                                    // The expanded playlist copies title, description, image and
                                    // settings from the incoming one and takes its tracks from the
                                    // four parallel resource arrays; a null result is reported
                                    // below as ERROR_EXPANDING.
                                    expandedPlaylist =
                                            builder
                                                    .setTitle(playlist.getTitle())
                                                    .setDescription(playlist.getDescription())
                                                    .setImageResId(playlist.getImageResId())
                                                    .setSettings(playlist.getSettings())
                                                    .addTracks(filesArray, titlesArray, descriptionsArray, type)
                                                    .build();

                                    String playlistMessage = "playlist ID = " + playlist.getId()
                                            + ", activityClassName = " + playlist.getActivityClassName();
                                    String builderMessage = "mPlaylistBuilder ID = " + builder.getId();
                                    String expandedMessage = "expandedPlaylist ID = " + (expandedPlaylist == null ? null : expandedPlaylist.getId())
                                            + ", activityClassName = " + playlist.getActivityClassName();
                                }
                            }
                        }
                    }

                    // A cancelled builder reports the cancellation instead of the result.
                    if (((builder != null) && (builder.isCancelled()))) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // PLAYLIST_EXPANDED is sent before the optional save, so receivers get the
                        // expanded playlist even if the save then fails; the save then moves
                        // status on to SAVING and to SAVED or ERROR_SAVING.
                        if ((expandedPlaylist != null)) {
                            setStatus(EXPANDED);
                            String expandedMessage = "broadcastExpanded(), status: " + status;
                            if (expandedPlaylist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                intent2.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
                                intent2.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                                sendBroadcast(intent2);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a playlist extra there is no ID to report, so the error broadcast
                    // carries neither ID nor filename.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager.action.SAVE".equals(action)) {
                // Stored here and again inside savePlaylist when the arguments are valid, so
                // isSaving is true from the start of the request.
                setStatus(SAVING);
                final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST");
                final String filename = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    // Runs on the main thread, so a cancel request takes effect while the worker thread is still busy.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            String actionMessage = "onStartCommand() - action: " + action;
            if ("com.mivorio.dev313723.app307873.Audio34452.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first, so the worker sees the cancellation at its next check
                // even if neither task exists yet.
                cancelled = true;
                if (serializer != null) {
                    // The serializer is cancelled by setting its state field directly, as
                    // onDestroy also does.
                    serializer.state = TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Stopping the service leads to onDestroy, which runs its own cancellation pass on
                // the serializer and builder.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }


}
