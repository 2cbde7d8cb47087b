package com.mivorio.dev313723.app307873;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

/**
 * Plays the tracks of one Playlist with a MediaPlayer: an asset, a file the AudioCacheService holds,
 * else the remote or stream URI. Screens bind it (ServiceBinder) and start it with the commands of
 * get*Action(); it reports through the broadcasts their AudioServiceReceivers filter. A track that
 * AudioCacheService reports as downloaded (or already cached) with AUTOPLAY is played when it is in
 * the playlist.
 */
public class AudioService extends Service implements ServiceConnection, MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
   private static final String PREFIX = "com.mivorio.dev313723.app307873.";
   private static final String ACTION = PREFIX + "audio.action.";

   private Playlist playlist;
   private MediaPlayer player;
   private PlayerState state = PlayerState.Stopped;
   private AudioItem currentItem;
   private boolean prepared;
   private boolean streaming;
   private AudioCacheService cacheService;

   private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         int index = playlist == null ? -1 : playlist.indexOfUri(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
         if (intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false) && index != -1) {
            play(index, intent.getStringExtra(PREFIX + "extra.TO_PATH"));
         }
      }
   };

   @Override
   public void onCreate() {
      super.onCreate();
      IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
      filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         registerReceiver(cacheReceiver, filter);
      }
      bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent == null ? null : intent.getAction();
      if (getPlayAction().equals(action) && playlist != null) {
         int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
         if (index == -1) {
            index = playlist.getCurrentIndex();
         }
         if (index == -1 && playlist.next(TrackAdvanceMode.MANUAL)) {
            index = playlist.getCurrentIndex();
         }
         if (state == PlayerState.Paused && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
         } else {
            play(index, null);
         }
      } else if (getPauseAction().equals(action) && state == PlayerState.Playing) {
         player.pause();
         setState(PlayerState.Paused);
      } else if (getStopAction().equals(action)) {
         stop();
      } else if (getPreviousAction().equals(action) && playlist != null) {
         playlist.previous();
         skip();
      } else if (getNextAction().equals(action) && playlist != null && playlist.next(TrackAdvanceMode.MANUAL)) {
         skip();
      }
      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy() {
      release();
      unregisterReceiver(cacheReceiver);
      unbindService(this);
      super.onDestroy();
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder binder) {
      if (binder instanceof ServiceBinder) {
         cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
      }
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
   }

   /** Prepares and plays the playlist item at index, from path when that file exists. */
   private void play(int index, String path) {
      release();
      if (!playlist.isValidIndex(index)) {
         stop();
         return;
      }
      playlist.setCurrentIndex(index);
      currentItem = playlist.getItem(index);
      String uri = currentItem.getUri();
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      setState(PlayerState.Preparing);
      send("TRACK_CHANGED", null, null);
      send("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
      try {
         if (path == null && cacheService != null && cacheService.isCached(uri)) {
            path = cacheService.getFilePath(uri);
         }
         streaming = false;
         if (currentItem.isAsset()) {
            String folder = playlist.getFolder();
            AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? uri : folder + "/" + uri);
            try {
               player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
               afd.close();
            }
         } else if (path != null && new File(path).exists()) {
            player.setDataSource(path);
         } else {
            streaming = true;
            player.setDataSource(uri);
         }
         player.prepareAsync();
      } catch (Exception e) {
         fail(e.getMessage());
      }
   }

   /** Plays the new current track; a stopped player only announces its state, so screens redraw the row. */
   private void skip() {
      if (state == PlayerState.Stopped) {
         setState(state);
      } else {
         play(playlist.getCurrentIndex(), null);
      }
   }

   /** Ends playback with an ERROR broadcast after the Stopped state, so the screen keeps the message. */
   private void fail(String reason) {
      String message = "Unable to play " + getNowPlayingText() + (reason == null ? "" : ": " + reason);
      stop();
      send("ERROR", "ERROR_MESSAGE", message);
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      prepared = true;
      mp.start();
      setState(PlayerState.Playing);
   }

   @Override
   public void onCompletion(MediaPlayer mp) {
      if (playlist != null && playlist.next(TrackAdvanceMode.AUTOMATIC)) {
         play(playlist.getCurrentIndex(), null);
      } else {
         stop();
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      fail("error " + what);
      return true;
   }

   private void stop() {
      release();
      setState(PlayerState.Stopped);
   }

   private void release() {
      if (player != null) {
         player.release();
         player = null;
      }
      prepared = false;
   }

   private void setState(PlayerState newState) {
      state = newState;
      savePlaylistState();
      send("STATE_CHANGED", "STATE", newState.name());
      if (newState == PlayerState.Stopped) {
         // playback has ended: the service ends once no screen is bound, and unbinds the cache
         stopSelf();
      }
   }

   /** Broadcasts PREFIX.broadcast.name with the extra PREFIX.extra.key, and PLAYER_TYPE beside a STATE. */
   private void send(String name, String key, Object value) {
      Intent i = new Intent(PREFIX + "broadcast." + name);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.setPackage(getPackageName());
      if ("STATE".equals(key)) {
         i.putExtra(PREFIX + "extra.PLAYER_TYPE", currentItem == null ? 0 : currentItem.getTrackType().ordinal());
      }
      if (value instanceof Integer) {
         i.putExtra(PREFIX + "extra." + key, (Integer) value);
      } else if (key != null) {
         i.putExtra(PREFIX + "extra." + key, (String) value);
      }
      sendBroadcast(i);
   }

   Playlist getPlaylist() {
      return playlist;
   }

   /** The playlist to play from; a playing track goes on until the next command. */
   void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   /** Stores the player state in the playlist, which the screens save with it. */
   void savePlaylistState() {
      if (playlist != null) {
         playlist.setPlayerState(state);
      }
   }

   /** Announces the state and the now-playing text again, for a newly connected screen. */
   void refresh() {
      send("STATE_CHANGED", "STATE", state.name());
      send("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", hasTrack() ? getNowPlayingText() : "");
   }

   /**
    * Handed a screen's list offset on connect. The current track is the playlist's own, which only
    * a screen's or the player's choice sets, so it does nothing.
    */
   void setCurrentIndex(int index) {
   }

   /**
    * Called with false after every explicit user command. The player never resumes by itself, so
    * there is nothing to switch off: it does nothing.
    */
   void setAutoResume(boolean autoResume) {
   }

   void setRepeatMode(RepeatMode repeatMode) {
      if (playlist != null) {
         playlist.setRepeatMode(repeatMode);
      }
   }

   RepeatMode getRepeatMode() {
      return playlist == null ? RepeatMode.OFF : playlist.getRepeatMode();
   }

   ShuffleMode getShuffleMode() {
      return playlist == null ? ShuffleMode.SEQUENTIAL : playlist.getShuffleMode();
   }

   /** Seeks the prepared track and broadcasts the new position. */
   void seekTo(int position) {
      if (prepared) {
         player.seekTo(position);
         send("POSITION_CHANGED", "SEEK_POSITION", position);
      }
   }

   String getPlayAction() {
      return ACTION + "PLAY";
   }

   String getPauseAction() {
      return ACTION + "PAUSE";
   }

   String getStopAction() {
      return ACTION + "STOP";
   }

   String getPreviousAction() {
      return ACTION + "PREVIOUS";
   }

   String getNextAction() {
      return ACTION + "NEXT";
   }

   AudioItem getCurrentItem() {
      return currentItem;
   }

   PlayerState getState() {
      return state;
   }

   /** Whether a track is prepared (playing or paused). */
   boolean hasTrack() {
      return prepared;
   }

   boolean isPlaying() {
      return state == PlayerState.Playing;
   }

   boolean isPaused() {
      return state == PlayerState.Paused;
   }

   /** Whether the track plays from its remote or stream URI rather than an asset or cached file. */
   boolean isStreaming() {
      return streaming && state != PlayerState.Stopped;
   }

   /** Milliseconds, or -1 without a prepared track or for a live stream. */
   int getDuration() {
      return prepared && !currentItem.getTrackType().isLive() ? player.getDuration() : -1;
   }

   /** Milliseconds, or -1 without a prepared track. */
   int getPosition() {
      return prepared ? player.getCurrentPosition() : -1;
   }

   /** The current track's title (its URI when untitled); exactly no_track when idle. */
   String getNowPlayingText() {
      if (currentItem == null || state == PlayerState.Stopped) {
         return getString(R.string.no_track);
      }
      String title = currentItem.getTitle();
      return title == null || title.length() == 0 ? currentItem.getUri() : title;
   }
}
