/*
 * A list screen for one fixed playlist of audio tracks, built either directly from resource arrays
 * or through a playlist manager service that loads, expands and saves it as a file. In onStart it
 * binds a playback service and a cache service and registers four broadcast receivers, and onStop
 * undoes all of this; the receivers call back into package-level methods here to update the seek
 * bar, buttons, title and list. Row taps, buttons, the row context menu and the options menu
 * become calls or intents to those services. Repeat and shuffle modes live in shared preferences
 * and are copied onto both the screen's playlist and the service's. Track details are fetched by
 * loader tasks behind a progress dialog and shown in a details dialog whose contents survive
 * configuration changes through the saved state bundle.
 */
package com.mivorio.dev313723.app307873;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio34448 extends SherlockListActivity implements View.OnClickListener {

   /**
    * The playlist shown in the list; built in onCreate for non-expandable playlists, otherwise set
    * whole by the playlist receiver when the manager replies, so it can be null until then.
    */
   Playlist playlist;

   // Theme color applied to the action bar
   int themeColor = -1;

   /**
    * Reread from the podcast preferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   private Toast statusToast = null;

   /**
    * serviceBound and serviceStarted together decide whether onStart binds and onStop unbinds the
    * playback service; serviceStarted is set as soon as a bind is requested, so a bind still
    * pending is unbound on stop as well.
    */
   boolean serviceBound = false;
   private boolean serviceStarted = false;

   // Options offered in the list's context menu.
   private boolean ringtoneEnabled = true;
   /**
    * These flags gate both the building of the context menu entries and the handling of the
    * selected entry, so turning one off removes the option in both places.
    */
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;

   /**
    * When false the share item is removed from the options menu instead of receiving a share
    * provider.
    */
   private boolean shareMenuEnabled = true;

   boolean currentTimeHidden = false;

   /**
    * Used to post track-info error tasks so they run after onPrepareDialog has returned.
    */
   private final Handler handler = new Handler();

   BackgroundTask backgroundTask;
   /**
    * Added to a list position to get a playlist index, and subtracted to turn a playlist index
    * back into a list position.
    */
   private int listOffset;
   /**
    * Set when a non-configuration instance is retained and cleared again in onPause.
    */
   private boolean configChanging;
   /**
    * List scroll state restored from the saved bundle, held from onRestoreInstanceState until
    * onResume applies it once and clears it.
    */
   private Parcelable listState;
   /**
    * Whether the options menu keeps the refresh item; only expandable playlists set it.
    */
   private boolean needRefreshAction;
   /**
    * The refresh item whose action view is swapped for a spinner; null before the menu is built
    * and when refresh has been removed.
    */
   private MenuItem refreshItem;
   /**
    * Whether the playlist is built through the manager; it decides loading in onCreate, saving in
    * onStop and the analytics call in onRestart.
    */
   private boolean playlistExpandable;

   // The item whose track information is being fetched, and the view of the track information dialog.
   AudioItem trackInfoItem;
   /**
    * Inflated once when dialog 2 is created, then filled from the trackInfo fields each time that
    * dialog is prepared.
    */
   private View trackInfoView;

   // Whether the track information dialog is showing, so it can be restored after a configuration change.
   boolean showingTrackInfo;

   // Contents of the track information dialog.
   String trackInfoTitle;
   /**
    * Each of these fields is saved and restored across configuration changes, and an empty or null
    * value hides that field's row in the dialog.
    */
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * The running track-info loader, cancelled in onDestroy.
    */
   LoadTask loadTask;

   private Audio34448$PlaylistManagerReceiver playlistReceiver;
   private Audio34448$AudioServiceReceiver audioServiceReceiver;
   private Audio34448$SetRingtoneReceiver ringtoneReceiver;
   private Audio34448$AudioCacheServiceReceiver cacheServiceReceiver;

   AudioService audioService;
   AudioCacheService cacheService;
   /**
    * Connection callbacks used to bind and unbind the two services.
    */
   private ServiceConnection playbackConnection = new AudioServiceConnection(this);
   private ServiceConnection cacheConnection = new CacheServiceConnection(this);

   // View controls
   boolean restoring;
   /**
    * Last text given to setTrackTitle; compared with the no-track string to tell whether anything
    * has played, and saved in the instance state.
    */
   String statusText;
   CacheStore playbackTimer;
   private boolean progressPending;  // Show progress at earliest opportunity
   SeekBar seekBar;
   TextView currentTimeView;
   /**
    * Blinks the elapsed time while paused; started and stopped through startTicker and stopTicker.
    */
   ProgressTicker progressTicker = new ProgressTicker(new TickerCallback(this));
   /**
    * Posted on the seek bar one second ahead while playing, to move the bar and time forward.
    */
   Runnable progressUpdater = new ProgressUpdater(this);
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageView backgroundView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Static so the receivers can format positions through the activity class.
    */
   static String formatTime(int position) {
      return TimeFormatter.format(position);
   }

   /**
    * Builds "listening to" text for an item, e.g. title "Song", artist "Ann", year "1999" and no
    * album gives "Song (Ann, 1999)". Without a title the URI alone is used, and a null item gives
    * an empty name.
    */
   private String formatNowPlaying(AudioItem item) {
      String artist;
      String album;
      String year;
      String nowPlaying;

      if (item != null) {
         nowPlaying = item.getTitle();
         if (nowPlaying != null && nowPlaying.length() > 0) {
            artist = item.getArtist();
            album = item.getAlbum();
            year = item.getYear();
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // The brackets only appear when at least one detail is present; with album and year
            // but no artist the result is "Song (Album, 1999)".
            if (haveArtist || haveAlbum || haveYear) {
               nowPlaying = nowPlaying + " (";
               if (haveArtist) {
                  nowPlaying = nowPlaying + artist;
                  if (haveAlbum) {
                     nowPlaying = nowPlaying + ", " + album;
                  }
                  if (haveYear) {
                     nowPlaying = nowPlaying + ", " + year;
                  }
               } else {
                  if (haveAlbum) {
                     nowPlaying = nowPlaying + album;
                     if (haveYear) {
                        nowPlaying = nowPlaying + ", " + year;
                     }
                  } else {
                     if (haveYear) {
                        nowPlaying = nowPlaying + year;
                     }
                  }
               }
               nowPlaying = nowPlaying + ")";
            }
            // Stream items also get their URI after a space, so the shared text leads to the
            // stream itself.
            if (item.isShoutcast()) {
               // item is a shoutcast stream
               if (nowPlaying.length() > 0) {
                  nowPlaying = nowPlaying + " ";
               }
               nowPlaying = nowPlaying + item.getUri();
            }
         } else {
            String uri = item.getUri();
            if (uri != null && uri.length() > 0) {
               nowPlaying = item.getUri();
            } else {
               nowPlaying = "";
            }
         }
      } else {
         nowPlaying = "";
      }
      // The result always goes through the listening_to resource, even when the name inside it is
      // empty.
      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Runs its checks in order: external storage mounted, playlist present, valid index, item not
    * live and, for ringtones only, a phone radio present; each failure shows a long toast instead.
    * Only when all pass is the set-ringtone service started, and its result comes back through the
    * ringtone receiver.
    */
   private void requestSetRingtone(int position, int ringtoneType) {
      // put service to work setting the ringtone, notification sound, or alarm sound
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }
            if (item != null) {
               if (item.getTrackType().isLive()) {
                  String typeLabel = getRingtoneTypeLabel(ringtoneType);
                  Toast toast = Toast.makeText(Audio34448.this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG);
                  toast.show();
               } else {
                  TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                  boolean canSetRingtone = true;
                  if (tm != null) {
                     // PHONE_TYPE_NONE means the device has no telephony radio; only the ringtone
                     // type is refused for it, while notification and alarm sounds still go ahead.
                     if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        canSetRingtone = false;
                     }
                  }
                  if (canSetRingtone == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast toast = Toast.makeText(Audio34448.this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG);
                     toast.show();
                  } else {
                     Intent i = new Intent(Audio34448.this, SetRingtoneService.class);
                     i.putExtra("com.mivorio.dev313723.app307873.SetRingtoneService.AUDIO_ITEM", item);
                     i.putExtra("com.mivorio.dev313723.app307873.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                     i.putExtra("com.mivorio.dev313723.app307873.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(i);
                  }
               }
            } else {
               Toast toast = Toast.makeText(Audio34448.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
               toast.show();
            }
         } else {
            Toast toast = Toast.makeText(Audio34448.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG);
            toast.show();
         }
      } else {
         String typeLabel = getRingtoneTypeLabel(ringtoneType);
         Toast toast = Toast.makeText(Audio34448.this, getString(R.string.unable_to_set_no_external_storage, typeLabel),
               Toast.LENGTH_LONG);
         toast.show();
      }
   }

   /**
    * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, so the
    * same adapter survives every reload. A null list view does nothing at all.
    */
   private void bindListAdapter(ListView listView) {
      if (listView != null) {
         // Show the contents of the playlist.
         if (getListAdapter() == null) {
            setListAdapter(
               new PlaylistAdapter(
                  this,
                  playlist, R.layout.audio_list_row_audio34448)
            );
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         // Restore the previous position of the ListView.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            // Reads the row and pixel offset written by saveListPosition; both default to 0, the
            // top of the list.
            int topIndex = prefs.getInt("listIndex", 0);
            int topPosition = prefs.getInt("listTop", 0);
            listView = getListView();
            // Posted rather than applied at once, so the selection is set after the list has laid
            // out the new data.
            listView.post(new ListPositionRunnable(listView, topIndex, topPosition));
         }
      }
   }

   /**
    * Static bridge so the playlist receiver can rebuild the list.
    */
   static void refreshListAdapter(Audio34448 activity, ListView listView) {
      activity.bindListAdapter(listView);
   }

   /**
    * Any mode other than SHUFFLE shows the shuffle-off icon; a missing indicator view is skipped.
    */
   private void updateShuffleIndicator(ShuffleMode shuffleMode) {
      ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicatorView != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
            case SHUFFLE:
               shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
               break;
            default:
               shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
         }
      }
   }

   /**
    * Updates the screen's playlist first, shuffling it when SHUFFLE is chosen, then the service's
    * playlist. When the service's playlist already has the same order as the freshly shuffled
    * screen playlist it is not shuffled again, so the two keep one order; with no screen playlist
    * the service's playlist is shuffled on its own.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String hint) {
      if (playlist != null) {
         playlist.setShuffleMode(shuffleMode);
         if (shuffleMode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.setShuffleMode(shuffleMode);
         if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (playlist != null) {
               if (!servicePlaylist.hasSameOrder(playlist)) {
                  servicePlaylist.shuffle();
               }
            } else {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev313723.app307873.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // commit writes synchronously, so the next getShuffleMode call already reads the new
            // mode.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      // Menu selections pass no hint, so only the indicator taps show a toast.
      if (hint != null && hint.length() > 0) {
         showStatus(hint);
      }
   }

   /**
    * OFF and any unexpected value show the repeat-off icon.
    */
   private void updateRepeatIndicator(RepeatMode repeatMode) {
      ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicatorView != null) {
         switch (repeatMode) {
            case OFF:
               repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
            case ONE_TRACK:
               repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
               break;
            case ALL_TRACKS:
               repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
               break;
            default:
               repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
         }
      }
   }

   /**
    * The service gets the mode directly rather than through its playlist, while the screen's
    * playlist is updated separately; the stored name is what getRepeatMode reads back.
    */
   private void setRepeatMode(RepeatMode repeatMode, String hint) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.setRepeatMode(repeatMode);
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev313723.app307873.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (hint != null && hint.length() > 0) {
         showStatus(hint);
      }
   }

   /**
    * Reuses a single toast, so repeated taps replace the message instead of queueing one toast per
    * tap.
    */
   private void showStatus(String text) {
      if (text != null && text.length() > 0) {
         if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (statusToast != null) {
            statusToast.setText(text);
            statusToast.show();
         }
      }
   }

   /**
    * Exactly one of play and pause is visible: pause only when the caller's flag is true and the
    * service is playing this screen's playlist. The buttons are looked up once and then cached.
    */
   private void updatePlayPauseButtons(boolean track) {
      boolean playing = track && isPlayingPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /** Runs the cache status sync once this screen's own cache file is loaded and its playlist is present. */
   final void updateCacheStatus() {
      if (playlist != null && cacheService != null && "Audio34448_cache.dat".equals(cacheService.loadedFileName)) {
         // Each call starts a fresh task with this activity attached; onStop cancels the latest
         // one.
         backgroundTask = new BackgroundTask();
         backgroundTask.audio = this;
         backgroundTask.execute();
      }
   }

   /**
    * True only when the cache service is bound, the URI is non-empty and a file exists at the
    * cache path for that URI.
    */
   static boolean isCached(Audio34448 activity, String uri) {
      return activity.cacheService != null && uri != null && uri.length() > 0
            && new File(activity.cacheService.getFilePath(uri)).exists();
   }

   /**
    * Sets the current index first, so the playlist handed to the service already points at the
    * chosen track, then sends the play action with that index. Auto-resume is switched off for an
    * explicit play.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      // getListAdapter must already be set here, or this call throws NullPointerException.
      AudioItem item = (AudioItem) getListAdapter().getItem(position);
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.savePlaylistState();
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev313723.app307873.extra.TRACK_INDEX", position);
            startService(i);
            trackTitleView = null;  // force update of the track title view
            // When not yet bound the service is bound here and the seek bar is left for later;
            // when bound the bar is refreshed now.
            if (!serviceBound) {
               serviceStarted = true;
               bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
               updateSeekBar();
            }
         }
      }
   }

   // Carries the service's current track and state over to a newly loaded playlist.
   static void adopt(Audio34448 activity, Playlist newPlaylist) {
      // When the service's playlist equals the activity's playlist (which the receivers have
      // already replaced with the new one), only the player state is copied. Otherwise a service
      // playlist that is not the same playlist makes the method return without copying or handing
      // anything over.
      if (activity.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = activity.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(activity.playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is kept if the new playlist holds the service's current track
               // there; otherwise the track is looked up by identity, then by URI. E.g. index 3
               // now holds another track but the current track sits at 4, so 4 is used.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                  AudioItem item = activity.audioService.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(item.getUri());
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index of -1 or one outside the new playlist leaves its current index
               // unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.setPlayerState(activity.audioService.getState());
         }
         // Reached also when the service had no playlist, so a bound service always receives the
         // new playlist here unless the early return was taken.
         activity.audioService.setPlaylist(newPlaylist);
         activity.audioService.savePlaylistState();
      }
   }

   /**
    * Static bridge so the receivers can switch the play and pause buttons.
    */
   static void showPlayPause(Audio34448 activity, boolean playing) {
      activity.updatePlayPauseButtons(playing);
   }

   private void setTotalTime(String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   /**
    * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
    * requestSetRingtone only passes those.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      String typeLabel;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return typeLabel;
   }

   private void setCurrentTime(String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   static AudioItem clearTrackInfoItem(Audio34448 activity) {
      activity.trackInfoItem = null;
      return null;
   }

   /**
    * statusText is updated even when the title view is missing, so the saved state and the
    * no-track checks always see the latest title.
    */
   final void setTrackTitle(String trackTitle) {
      statusText = trackTitle;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
   }

   static int resetTrackInfoScrollY(Audio34448 activity) {
      activity.trackInfoScrollY = 0;
      return 0;
   }

   final void expandPlaylist() {
      // Sends a playlist built without tracks together with the resource array IDs the manager
      // builds the tracks from; the reply arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
      // stays up until then.
      Intent i = new Intent("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.action.EXPAND", null, this, Audio34448_PlaylistManager.class);
      Playlist expandedPlaylist = new PlaylistBuilder(this)
         .setName("Audio34448/playlist_307873_313723_34448")
         .setLoadMode(PlaylistLoadMode.AUTOMATIC)
         .setShuffleMode(getShuffleMode())
         .setRepeatMode(getRepeatMode())
         .setOwnerClassName(this.getClass().getName())
         .build();
      if (expandedPlaylist != null) {
         i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
         i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34448_track_files);
         i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34448_track_titles);
         i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34448_track_descriptions);
         i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34448_track_types);
         i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", "Audio34448_playlist.json");
         i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(i);
         showProgress();
      } else {
         Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
         toast.show();
         // Use the original playlist for the ListView
         bindListAdapter(getListView());
      }
   }

   static LoadTask clearLoadTask(Audio34448 activity) {
      activity.loadTask = null;
      return null;
   }

   /**
    * As long as preferences are available, the stored name or OFF when nothing is stored is
    * returned; the playlist and service are consulted only when getSharedPreferences returns null.
    * A stored name that is not a RepeatMode constant makes valueOf throw.
    */
   final RepeatMode getRepeatMode() {
      RepeatMode repeatMode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev313723.app307873.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         // If the preference has not been set yet, get the playlist's repeat setting.
         if (playlist != null) {
            repeatMode = playlist.getRepeatMode();
         } else {
            // If the activity's playlist is null, read repeat mode from audio service.
            if (audioService != null) {
               repeatMode = audioService.getRepeatMode();
            } else {
               repeatMode = RepeatMode.OFF;
            }
         }
      }
      return repeatMode;
   }

   /**
    * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and the final
    * fallback.
    */
   final ShuffleMode getShuffleMode() {
      ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev313723.app307873.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null) {
         // If the preference has not been set yet, get the playlist's shuffle setting.
         if (playlist != null) {
            shuffleMode = playlist.getShuffleMode();
         } else {
            if (audioService != null) {
               shuffleMode = audioService.getShuffleMode();
            } else {
               shuffleMode = ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return shuffleMode;
   }

   /**
    * Stores the first visible row and the pixel offset of its top, e.g. row 12 scrolled 30 px up
    * gives listIndex 12 and listTop -30, which bindListAdapter later restores exactly. These go to
    * the activity's own preferences, separate from the shared file holding the modes.
    */
   private void saveListPosition() {
      // Save the current position of the ListView.
      int index = getListView().getFirstVisiblePosition();
      View v = getListView().getChildAt(0);
      int top = (v == null) ? 0 : v.getTop();
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putInt("listIndex", index);
            editor.putInt("listTop", top);
            if (playlist != null) {
               // Player state and current index are stored next to the scroll position, and only
               // while a playlist exists.
               editor.putString("playerState", playlist.getPlayerState().name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   /**
    * Static bridge so the receivers can set the elapsed time text.
    */
   static void showCurrentTime(Audio34448 activity, String currentTime) {
      activity.setCurrentTime(currentTime);
   }

   // The playlist index of the list's first row, handed to the service on connect.
   final int currentIndex() {
      return listOffset;
   }

   /**
    * False whenever the service is unbound or no playlist has arrived yet.
    */
   final boolean isPlayingPlaylist() {
      return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
   }

   /**
    * Picks the share text in order: the service's now-playing text plus a stream URI, then the
    * screen playlist's current item, then "listening to" with the default title. The no-track
    * placeholder is never shared.
    */
   private Intent buildShareIntent() {
      String sharedMessage = "";
      if (audioService != null && audioService.hasTrack()) {
         String nowPlaying = audioService.getNowPlayingText();
         if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            sharedMessage = getString(R.string.listening_to, nowPlaying);
         }
         AudioItem item = audioService.getCurrentItem();
         if (item != null) {
            if (item.isShoutcast()) {
               // The track is a shoutcast stream
               if (sharedMessage.length() > 0) {
                  sharedMessage = sharedMessage + " ";
               }
               sharedMessage = sharedMessage + item.getUri();
            }
         }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
         // The track is not playing, so use the playlist to build the message
         sharedMessage = formatNowPlaying(playlist.getCurrentItem());
      }
      // Also reached when the service has a track but empty or placeholder text and the item is no
      // stream.
      if (sharedMessage.length() == 0) {
         sharedMessage = getString(R.string.listening_to,
               ActionBarHelper.getDefaultTitle(this, themeColor));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
      return intent;
   }

   /**
    * Needs the current time view, because the time must be made visible again after blinking;
    * before the view is found nothing changes.
    */
   static void stopTicker(Audio34448 activity) {
      if (activity.progressTicker != null && activity.currentTimeView != null) {
         activity.progressTicker.stopBlinking();
         activity.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void showProgress() {
      // The spinner layout replaces the refresh item's action view, and progressPending is cleared
      // because nothing is left to show later.
      if (refreshItem != null) {
         refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
         progressPending = false;
      } else {
         // The refresh item is not ready yet; show the progress once the menu is created.
         progressPending = true;
      }
   }

   /**
    * Clearing progressPending as well stops a later onCreateOptionsMenu from bringing back a
    * spinner for a finished request.
    */
   final void hideProgress() {
      if (refreshItem != null) {
         refreshItem.setActionView(null);
      }
      progressPending = false;
   }

   /**
    * Static so the receivers can zero the seek bar; the bar is looked up if not yet found, and the
    * time text is reset even when it is missing.
    */
   static void resetSeekBar(Audio34448 activity) {
      if (activity.seekBar == null) {
         activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
      }
      if (activity.seekBar != null) {
         activity.seekBar.setProgress(0);
      }
      activity.setCurrentTime("0:00");
   }

   /**
    * Looks the seek bar up again on every call and enables it only while the service is playing
    * this screen's playlist. Without a track the bar is just zeroed, and the listener and buttons
    * are updated in both cases.
    */
   final void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // A null title view means the title may be stale (playTrack and onStop clear it),
               // so the title is refreshed from the service only then.
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int currentPosition = audioService.getPosition();
               // The service reports -1 when it has no position or duration, and the display falls
               // back to 0:00 for either.
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               } else {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying()) {
                  // Removing first keeps a single pending update, so repeated calls do not stack
                  // several one-second updates.
                  seekBar.removeCallbacks(progressUpdater);  // one update a second
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // Watch for seek bar changes.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Hands the current playlist to the manager to write to the same file that onCreate loads;
    * playlist may still be null here.
    */
   final void savePlaylist() {
      Intent i = new Intent("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.action.SAVE", null, this, Audio34448_PlaylistManager.class);
      i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", "Audio34448_playlist.json");
      i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST", playlist);
      startService(i);
   }

   /**
    * Static bridge for the receivers; the ticker blinks the elapsed time while paused.
    */
   static void startTicker(Audio34448 activity) {
      if (activity.progressTicker != null) {
         activity.progressTicker.startBlinking();
      }
   }

   /**
    * Reads both modes back from storage, so the icons match what the next menu or toggle will see.
    */
   static void refreshIndicators(Audio34448 activity) {
      activity.updateShuffleIndicator(activity.getShuffleMode());
      activity.updateRepeatIndicator(activity.getRepeatMode());
   }

   /**
    * Static accessor that clears the timer and returns null.
    */
   static CacheStore clearPlaybackTimer(Audio34448 activity) {
      activity.playbackTimer = null;
      return null;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      Analytics.onBackPressed(this);
      super.onBackPressed();
   }

   /** Callback method defined by OnClickListener. */
   @Override
   public void onClick(View view) {
      // This handler gets called for the playback buttons and the mode indicators
      if (view != null) {
         // Play hands the screen's playlist to the service first, so the service plays from this
         // screen's current index, or index 0 when no playlist has arrived.
         switch (view.getId()) {
            case R.id.play:
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.savePlaylistState();
                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                  intent.putExtra("com.mivorio.dev313723.app307873.extra.TRACK_INDEX", currentTrack);
                  intent.putExtra("com.mivorio.dev313723.app307873.extra.PLAYER_TYPE", 0);
                  startService(intent);
               }
               break;
            case R.id.pause:
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            case R.id.stop:
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            case R.id.prev:
               // When the service is playing this playlist it moves tracks itself; otherwise only
               // the screen playlist's cursor moves and the rows redraw to show the new current
               // track.
               if (isPlayingPlaylist()) {
                  Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(intent);
               } else {
                  if (playlist != null) {
                     playlist.previous();
                     BaseAdapter adapter = (BaseAdapter) getListAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                     toast.show();
                  }
               }
               break;
            case R.id.next:
               if (isPlayingPlaylist()) {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               } else {
                  if (playlist != null) {
                     // MANUAL marks this as a user step rather than an automatic advance at the
                     // end of a track.
                     playlist.next(TrackAdvanceMode.MANUAL);
                     BaseAdapter adapter = (BaseAdapter) getListAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                     toast.show();
                  }
               }
               break;
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            case R.id.indicator_shuffle_box:
               ShuffleMode shuffleMode = getShuffleMode();
               if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(ShuffleMode.SHUFFLE, "Shuffle is on.");
               } else {
                  setShuffleMode(ShuffleMode.SEQUENTIAL, "Shuffle is off.");
               }
               break;
            case R.id.indicator_repeat_box:
               RepeatMode repeatMode = getRepeatMode();
               // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
               switch (repeatMode) {
                  case OFF:
                     setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
               }
               break;
         }
      }
   }

   @Override
   public boolean onContextItemSelected(android.view.MenuItem menuItem) {
      // The item ID holds the list position and the group ID the chosen action, as set in
      // onCreateContextMenu; an ID of -1 is left to the superclass.
      int id = menuItem.getItemId();
      boolean handled;
      if (id == -1) {
         handled = super.onContextItemSelected(menuItem);
      } else {
         int contextMenuSelection = menuItem.getGroupId();
         // The item ID is the list position; add the offset to get the playlist index.
         int adjustedId = id + listOffset;

         // Groups: 1 to 3 ringtone, notification and alarm sound, 4 share, 6 track info, 14 and 15
         // play, 12 download, 11 download and play, 13 cancel download, 16 pause, 17 stop, 18
         // reset progress, 19 delete from cache; any other group goes to the superclass.
         switch (contextMenuSelection) {
            case 1:
               if (ringtoneEnabled) {
                  requestSetRingtone(adjustedId, RingtoneManager.TYPE_RINGTONE);
               }
               break;
            case 2:
               if (notificationEnabled) {
                  requestSetRingtone(adjustedId, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
            case 3:
               if (alarmEnabled) {
                  requestSetRingtone(adjustedId, RingtoneManager.TYPE_ALARM);
               }
               break;
            case 4:
               if (shareEnabled) {
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem item = playlist.getItem(adjustedId);
                     if (item != null) {
                        String sharedMessage = formatNowPlaying(item);
                        // Falls back to the default title when the item gives no text, matching
                        // buildShareIntent.
                        if (sharedMessage.length() == 0) {
                           sharedMessage = getString(R.string.listening_to,
                                 ActionBarHelper.getDefaultTitle(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
                     } else {
                        Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                        toast.show();
                     }
                  } else {
                     Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                     toast.show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            case 6:
               if (playlist != null) {
                  AudioItem item = playlist.getItem(adjustedId);
                  if (item != null) {
                     item.getTrackType().isLive();
                     // Must be set before showDialog(3), because preparing that progress dialog
                     // starts the loader for trackInfoItem.
                     trackInfoItem = item;
                     showDialog(3);
                  }
               }
               break;
            case 14:
               playTrack(adjustedId);
               break;
            case 15:
               playTrack(adjustedId);
               break;
            case 12:
               // The download menu item was selected
               if (playlist != null) {
                  AudioItem item = playlist.getItem(adjustedId);
                  if (item != null) {
                     // Live and non-downloadable items are skipped without a message. A bound
                     // cache service is called directly; otherwise the download is sent as an
                     // intent to the cache service.
                     if (item.isDownloadable() && !item.getTrackType().isLive()) {
                        if (cacheService != null) {
                           cacheService.download(item.getUri(), false, false);
                        } else {
                           Intent i = new Intent("com.mivorio.dev313723.app307873.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                           i.putExtra("com.mivorio.dev313723.app307873.extra.FROM_URI", item.getUri());
                           i.putExtra("com.mivorio.dev313723.app307873.extra.AUTOPLAY", false);
                           startService(i);
                        }
                     }
                  }
               }
               break;
            case 11:
               // The download and autoplay menu item was selected
               if (playlist != null) {
                  AudioItem item = playlist.getItem(adjustedId);
                  if (item != null) {
                     if (item.isDownloadable() && !item.getTrackType().isLive()) {
                        if (cacheService != null) {
                           cacheService.download(item.getUri(), false, true);
                        } else {
                           Intent i = new Intent("com.mivorio.dev313723.app307873.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                           i.putExtra("com.mivorio.dev313723.app307873.extra.FROM_URI", item.getUri());
                           i.putExtra("com.mivorio.dev313723.app307873.extra.AUTOPLAY", true);
                           startService(i);
                        }
                     }
                  }
               }
               break;
            case 16:
               if (audioService != null && playlist != null) {
                  // Pause and stop only act when this row is the current track of the playlist the
                  // service is playing; any other row is ignored.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adjustedId)) {
                     // This item is the current track of the playing playlist, so pause it.
                     audioService.savePlaylistState();
                     audioService.setAutoResume(false);
                     Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(i);
                  }
               }
               break;
            case 17:
               if (audioService != null && playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adjustedId)) {
                     // This item is the current track of the playing playlist, so stop it.
                     audioService.savePlaylistState();
                     audioService.setAutoResume(false);
                     Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(i);
                  }
               }
               break;
            case 18:
               if (audioService != null && playlist != null) {
                  boolean listUpdated = false;
                  // Rewinds the service when this row is its current track and clears the stored
                  // cache progress when the cache is bound; the rows redraw only if one of the two
                  // happened.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adjustedId)) {
                     listUpdated = true;
                     audioService.savePlaylistState();
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                  }
                  if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getItemUri(adjustedId), 0);
                     listUpdated = true;
                  }
                  if (listUpdated) {
                     BaseAdapter adapter = (BaseAdapter) getListAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               if (playlist != null) {
                  AudioItem item = playlist.getItem(adjustedId);
                  if (item != null) {
                     if (cacheService != null) {
                        // Without a bound cache service the delete is sent as an intent instead.
                        cacheService.deleteCached(item.getUri());
                     } else {
                        Intent i = new Intent("com.mivorio.dev313723.app307873.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                        i.putExtra("com.mivorio.dev313723.app307873.extra.FROM_URI", item.getUri());
                        startService(i);
                     }
                  }
               }
               break;
            case 13:
               // Unlike download and delete, cancelling has no intent fallback and needs a bound
               // cache service.
               if (playlist != null && cacheService != null) {
                  AudioItem item = playlist.getItem(adjustedId);
                  if (item != null) {
                     cacheService.cancelDownload(item.getUri());
                  }
               }
               break;
            default:
               return super.onContextItemSelected(menuItem);
         }
         // Every recognized group reports the selection as handled, even when its checks skipped
         // the action.
         handled = true;
      }
      return handled;
   }

   /**
    * Called when the activity is first created.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.audio_list);

      // The controls layout is inflated into the stub; NO_ID lets the inflated view keep its own
      // ID, which the findViewById calls below rely on.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton) findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      View view = findViewById(R.id.indicator_shuffle_box);
      if (view != null) {
         view.setOnClickListener(this);
      }

      view = findViewById(R.id.indicator_repeat_box);
      if (view != null) {
         view.setOnClickListener(this);
      }

      // -1 marks a theme color that has not been read yet.
      if (themeColor == -1) {
         themeColor = ActionBarHelper.getThemeColor(this);
      }
      ActionBar ab = getSupportActionBar();
      if (ab != null) {
         ActionBarHelper.setHomeButtonEnabled(ab, false);
         ActionBarHelper.setBackgroundColor(ab, themeColor);
      }

      ListView listView = getListView();
      // Long-pressing a row opens the context menu built in onCreateContextMenu.
      registerForContextMenu(listView);

      view = findViewById(R.id.background_frosting);
      if (view != null) {
         view.setBackgroundColor(0x7F333333);
      }

      // True when a loader item was saved, otherwise whether the details dialog was showing;
      // either forces the playlist to be reloaded with a max age of 0.
      boolean gettingTrackInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            gettingTrackInfo = true;
         } else {
            gettingTrackInfo = showingTrackInfo;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // The saved title is shown at once, before any service broadcast arrives.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // When the manager is already loading this playlist, no new request is sent; a fresh start
      // only recomputes the flags, and the spinner is shown if an expansion is in progress.
      boolean alreadyInProgress = Audio34448_PlaylistManager.isLoading(this);
      if (!alreadyInProgress) {

         playlistExpandable = Playlist.isExpandable(this, R.array.Audio34448_track_types, R.array.Audio34448_track_files);
         if (playlistExpandable) {

            needRefreshAction = true;

            long maxAge;
            if (!showingTrackInfo && !gettingTrackInfo) {
               // 1000*60*60*24 = 86,400,000 ms, 24 hours, which still fits in an int before it
               // widens to long.
               maxAge = 1000*60*60*24;
            } else {
               // Reload the playlist fresh while track info is showing or being fetched.
               maxAge = 0;
            }

            // Load the playlist
            Intent i = new Intent("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.action.LOAD", null, this, Audio34448_PlaylistManager.class);
            i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", "Audio34448_playlist.json");
            i.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which the playlist
            // receiver handles.
            startService(i);

         } else {
            // Build a playlist from the track resource arrays
            playlist = new PlaylistBuilder(this)
               .setName("Audio34448/playlist_307873_313723_34448")
               .setTracks(this, R.array.Audio34448_track_files, R.array.Audio34448_track_titles, R.array.Audio34448_track_descriptions, R.array.Audio34448_track_types)
               .setLoadMode(PlaylistLoadMode.AUTOMATIC)
               .setShuffleMode(getShuffleMode())
               .setRepeatMode(getRepeatMode())
               .setOwnerClassName(this.getClass().getName())
               .build();
            // A playlist built from resources is bound right away without involving the manager.
            bindListAdapter(listView);
         }

      } else {
         // After a configuration change the flags were already read from the bundle, so they are
         // only recomputed on a fresh start.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio34448_track_types, R.array.Audio34448_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio34448_PlaylistManager.isExpanding(this)) {
            showProgress();
         }
      }

      // Let the hardware volume controls change the music volume.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      Analytics.onCreate();

      AppHooks.attach(this);
   }

   /**
    * Called when the context menu is first shown.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);

      // The item ID given to each entry is the raw list position; onContextItemSelected adds
      // listOffset again.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // Add listOffset to translate the list position to a playlist index.
      final int position = info.position + listOffset;

      if (playlist != null) {
         // Only a valid playlist index gets entries; otherwise the menu keeps only what the
         // superclass added.
         if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
               menu.setHeaderTitle(item.getTitle());
               menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
               menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
               menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
               menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
               menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            menu.add(14, info.position, 0, R.string.audio_context_menu_play);
            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
            menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, info.position, 0, R.string.audio_context_menu_reset_progress);
            menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      // 0 is the about dialog, 2 the track details and 3 the progress shown while details load;
      // dialog 2's contents are filled in onPrepareDialog because this method runs only once per
      // ID.
      switch (id) {

         case 0:
            dialog = AboutDialogs.create(this);
            break;

         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new OkClickListener(this))
               .setOnCancelListener(new DialogCancelListener(this))
               .create();
            break;

         case 3:
            // Shown while the track information is being fetched
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Called to let the menu inflater create a new Menu object.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getSupportMenuInflater();

      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share provider gets an intent built now; the playback receiver invalidates the menu
      // when the now-playing text changes, so the text is rebuilt.
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            // The share item's action provider must be a ShareActionProvider or this cast throws.
            ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
            provider.setShareHistoryFileName("share_history.xml");
            provider.setShareIntent(buildShareIntent());
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Add common options
      menuInflater.inflate(R.menu.default_options_menu, menu);

      // An expandable playlist keeps the refresh item, and a spinner requested before the menu
      // existed is shown now; otherwise the item is removed and refreshItem stays null.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            showProgress();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      Analytics.onDestroy();
      super.onDestroy();

      // The running loader is cancelled and the track item and service references are dropped
      // along with the background images.
      if (loadTask != null) {
         loadTask.cancel(true);
         loadTask = null;
      }
      trackInfoItem = null;
      this.audioService = null;
      if (backgroundView != null) {
         backgroundView.setImageDrawable(null);
         backgroundView.setBackgroundDrawable(null);
         backgroundView = null;
      }
   }

   @Override
   protected void onListItemClick(ListView listView, View view, int position, long id) {
      int adjustedPosition = position + listOffset;
      // A position that turns negative after the offset is ignored.
      if (adjustedPosition >= 0) {
         playTrack(adjustedPosition);
      }
      super.onListItemClick(listView, view, position, id);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle presses on the action bar items
      boolean handled;
      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.refresh:
            // The scroll position is saved first, so the rebuilt list returns to the same row.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
         case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;
         // The shuffle entries return false, so the helper and the superclass still see these
         // items.
         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.goto_current_track:
            if (playlist != null) {
               AudioService audioService = this.audioService;
               // isPlayingPlaylist already ensures audioService is not null before getState is
               // called.
               if (isPlayingPlaylist() && audioService.getState() != PlayerState.Stopped) {
                  // Converts the service's playlist index back to a list position by subtracting
                  // listOffset.
                  setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                  return true;
               }
            }
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            handled = true;
            break;
         default:
            handled = false;
            break;
      }
      // A handled item stops the chain; otherwise the action bar helper and then the superclass
      // get a chance.
      return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      Analytics.onBeforePause();
      Analytics.onPause();
      super.onPause();
      // Saved on every pause, so bindListAdapter can restore the scroll after a reload or restart.
      saveListPosition();
      configChanging = false;
   }

   /**
    * Called before showing a dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 is filled only while showingTrackInfo is set and its view exists; each field's
      // heading, divider and text are hidden together when the value is empty.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               } else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }

            // Artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null) {
                  infoText.setText(trackInfoArtist);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }

            // Album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null) {
                  infoText.setText(trackInfoAlbum);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }

            // Year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null) {
                  infoText.setText(trackInfoYear);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }

            // Shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null) {
                  infoText.setText(trackInfoShoutcast);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }

            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null) {
                  infoText.setText(trackInfoDescription);
                  infoText.setVisibility(View.VISIBLE);
                  ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so the scroll runs after the dialog has laid out its new text.
                     scrollView.post(new ScrollToBottomTask(this, scrollView));
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }
         }
      } else {
         if (id == 3) {
            // Start fetching the track information for the selected item.
            AudioItem item = trackInfoItem;
            if (item != null) {
               // Picks a loader by item type: live items are looked up by URL, assets are read
               // through a file descriptor, and all other items go to the remote loader with their
               // URI.
               if (item.getTrackType().isLive()) {
                  trackInfoItem = item;
                  UrlInfoCallback callback = new UrlInfoCallback(this, item);
                  UrlInfoLoader infoLoader = new UrlInfoLoader(callback);
                  loadTask = infoLoader;
                  infoLoader.execute(item.getUri());
               } else {
                  trackInfoItem = item;
                  TrackInfoCallback callback = new TrackInfoCallback(this, item);
                  if (item.isAsset()) {
                     // The track is read from the app's assets
                     AssetInfoLoader infoLoader = new AssetInfoLoader(callback);
                     loadTask = infoLoader;
                     try {
                        String resourcePath = item.getUri();
                        String folder = playlist.getFolder();
                        // A non-empty folder is prefixed to the asset path, e.g. folder "tracks"
                        // and URI "a.mp3" open "tracks/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                           resourcePath = folder + "/" + resourcePath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(resourcePath);
                        infoLoader.execute(afd);
                     } catch (IOException ex) {
                        ex.printStackTrace();
                        // On an open failure the task and item are cleared and the error is
                        // posted, so it is shown after this preparation returns.
                        loadTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                           handler.post(new ShowTrackErrorTask(this, item));
                        }
                     }
                  } else {
                     RemoteInfoLoader infoLoader = new RemoteInfoLoader(callback);
                     loadTask = infoLoader;
                     infoLoader.execute(item.getUri());
                  }
               }
            } else {
               if (handler != null) {
                  // No item was selected, so a no-track message is posted instead of starting a
                  // loader.
                  handler.post(new ShowNoTrackTask(this));
               }
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Runs before each display of the menu, checking the submenu entry that matches the stored
      // mode.
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int itemIndex;
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
               itemIndex = R.id.shuffle_mode_off;
            } else {
               itemIndex = R.id.shuffle_mode_on;
            }
            menuItem = subMenu.findItem(itemIndex);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int itemIndex;
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  itemIndex = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  itemIndex = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemIndex = R.id.repeat_mode_all;
                  break;
               default:
                  itemIndex = R.id.repeat_mode_off;
                  break;
            }
            menuItem = subMenu.findItem(itemIndex);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists report the restart.
      if (playlistExpandable) {
         Analytics.onRestart();
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      listState = savedInstanceState.getParcelable("listState");
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Applied once and then cleared, so later resumes keep the user's scroll position.
      if (listState != null) {
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }
      Analytics.onResume(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change.
      configChanging = true;
      return super.onRetainNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // The keys below match the ones onCreate reads back after recreation.
      listState = getListView().onSaveInstanceState();
      savedInstanceState.putParcelable("listState", listState);
      if (trackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is taken from the live dialog view only while the details are showing;
      // otherwise it is not stored and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      // Keeps a spinner requested before the menu existed, so it is shown once the recreated menu
      // is built.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      Analytics.onStart();

      ActionBar ab = getSupportActionBar();
      ActionBarHelper.setBackgroundColor(ab, themeColor);

      playerType = PodcastPreferences.getPlayerType(this);

      // The playback service is bound only when it is neither bound nor waiting on a bind,
      // matching the unbind conditions in onStop.
      if (!serviceBound) {
         if (!serviceStarted) {
            serviceStarted = true;
            Intent i = new Intent("com.mivorio.dev313723.app307873.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev313723.app307873.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
         }
      }
      // The cache service is bound on every start, matching the unconditional unbind in onStop.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // Each receiver is created and registered only when null; onStop unregisters and clears
      // them, so every start registers exactly one of each.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev313723.app307873.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev313723.app307873.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev313723.app307873.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev313723.app307873.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev313723.app307873.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new Audio34448$AudioServiceReceiver(this);
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (cacheServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev313723.app307873.AudioCache.broadcast.LOADED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheServiceReceiver = new Audio34448$AudioCacheServiceReceiver();
         // The activity is set before registering, so onReceive never runs without it.
         cacheServiceReceiver.activity = this;
         registerReceiver(cacheServiceReceiver, filter);
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev313723.app307873.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev313723.app307873.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Audio34448$SetRingtoneReceiver(this);
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new Audio34448$PlaylistManagerReceiver(this);
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
         }
      }

      // Runs after the views and receivers are in place; if the service is not bound yet, the seek
      // bar is disabled.
      updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // A save already in progress is not requested again.
      if (playlistExpandable && !Audio34448_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      if (backgroundTask != null) {
         backgroundTask.cancel(true);
         backgroundTask = null;
      }

      // Unbinds when bound or when a bind is still pending, then clears both flags so the next
      // onStart binds again.
      if (serviceBound || serviceStarted) {
         unbindService(playbackConnection);
         serviceBound = false;
         serviceStarted = false;
      }
      unbindService(cacheConnection);

      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (cacheServiceReceiver != null) {
         unregisterReceiver(cacheServiceReceiver);
         cacheServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cleared so later lookups find the views again after the activity restarts.
      trackTitleView = null;
      seekBar = null;

      // Drops any spinner, since the receivers that would hide it are no longer registered.
      hideProgress();

      Analytics.onStop();
   }

   @Override
   protected void onUserLeaveHint() {
   }
}
