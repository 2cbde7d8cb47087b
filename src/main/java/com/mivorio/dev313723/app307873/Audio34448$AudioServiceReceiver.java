/*
 * Turns the playback service's broadcasts into updates on the list screen it is given: the
 * play/pause buttons, seek bar, elapsed time, blinking ticker, track title and list rows. Every
 * broadcast is ignored unless the service's playlist is the same playlist as the activity's, so
 * playback of a different playlist does not disturb this screen. State broadcasts also rerun the
 * cache status sync and refresh the adapter. Position broadcasts move the seek bar, text
 * broadcasts replace the title and error broadcasts put the error message in the title. The
 * receiver keeps no state of its own and works only through the activity's fields and
 * package-level helpers.
 */
package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * This receiver receives broadcast messages when audio playback controls change
 * for the UI.
 */
public class Audio34448$AudioServiceReceiver extends BroadcastReceiver {
   /**
    * The screen every branch reads and calls into; the activity registers this receiver in onStart
    * and unregisters it in onStop, so it is only called while that screen is started.
    */
   final Audio34448 activity;

   public Audio34448$AudioServiceReceiver(Audio34448 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only react when the service is playing this activity's playlist.
      if (!activity.isPlayingPlaylist()) {
      } else if ("com.mivorio.dev313723.app307873.broadcast.STATE_CHANGED".equals(action)) {
         String stateName = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.STATE");
         intent.getIntExtra("com.mivorio.dev313723.app307873.extra.PLAYER_TYPE", 0);
         // valueOf throws IllegalArgumentException for a name that is not a PlayerState constant
         // and NullPointerException when the extra is missing, so the sender must always include a
         // valid state name.
         PlayerState state = PlayerState.valueOf(stateName);
         switch (state) {
            case Stopped:
               // Stopped: the seek bar and elapsed time go back to zero, the play button returns,
               // and the ticker stops so the time is left visible rather than mid-blink.
               Audio34448.resetSeekBar(activity);
               Audio34448.showPlayPause(activity, false);
               Audio34448.stopTicker(activity);
               // Clear the title, but only if some audio has been played
               if (activity.statusText != null &&
                     !activity.statusText.equals(activity.getString(R.string.no_track))) {
                  activity.setTrackTitle("");
               }
               break;
            case Playing:
               // Playing: updateSeekBar rereads duration and position from the service and
               // schedules the once-a-second updater; the ticker stops because the time only
               // blinks while paused.
               activity.updateSeekBar();
               Audio34448.showPlayPause(activity, true);
               Audio34448.stopTicker(activity);
               break;
            case Paused:
               // Paused: the play button comes back and the elapsed time starts blinking until a
               // later Playing, Stopped or Preparing state stops it.
               Audio34448.showPlayPause(activity, false);
               Audio34448.startTicker(activity);
               break;
            case Preparing:
               if (activity.audioService != null) {
                  // Preparing: the title is taken from the service before the track starts, and
                  // the bar and time are zeroed so the previous track's position does not stay on
                  // screen.
                  activity.setTrackTitle(activity.audioService.getNowPlayingText());
               }
               Audio34448.showPlayPause(activity, true);
               Audio34448.stopTicker(activity);
               if (activity.seekBar != null) {
                  activity.seekBar.setProgress(0);
               }
               Audio34448.showCurrentTime(activity, "0:00");
               break;
            default:
               break;
         }
         // Runs after every state, including ones the switch ignores, so cache markers in the rows
         // follow each state broadcast.
         activity.updateCacheStatus();
         // The cast requires the list adapter to extend BaseAdapter, otherwise this throws
         // ClassCastException.
         BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
         if (adapter != null) {
            // Make the list adapter show the new play/pause status
            adapter.notifyDataSetChanged();
         }
      } else if ("com.mivorio.dev313723.app307873.broadcast.POSITION_CHANGED".equals(action)) {
         if (activity.seekBar != null) {
            // The position uses the same units as the seek bar's maximum, which updateSeekBar
            // takes from the service's duration; a missing extra reads as 0 and moves the bar to
            // the start.
            int seekPosition = intent.getIntExtra("com.mivorio.dev313723.app307873.extra.SEEK_POSITION", 0);
            activity.seekBar.setProgress(seekPosition);
            Audio34448.showCurrentTime(activity, Audio34448.formatTime(seekPosition));
         }
      } else if ("com.mivorio.dev313723.app307873.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         String trackTitle = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.NOW_PLAYING_TEXT");
         // Both null and empty text fall back to the no-track string, which the Stopped branch and
         // updateSeekBar later treat as "nothing has played yet".
         if (trackTitle == null || trackTitle.length() == 0) {
            // There is no track title defined
            trackTitle = activity.getString(R.string.no_track);
         } else {
            if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
               if (activity.statusText != null &&
                     !activity.statusText.equals(activity.getString(R.string.no_track))) {
                  // Playback is stopped, so show a blank title rather than the last one played.
                  trackTitle = "";
               }
            }
         }
         activity.setTrackTitle(trackTitle);
         // Rebuild the menu so the share provider carries the new text.
         activity.supportInvalidateOptionsMenu();
      } else if ("com.mivorio.dev313723.app307873.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev313723.app307873.broadcast.ERROR".equals(action)) {
         // A broadcast without a message leaves the current title as it is.
         String errorText = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.ERROR_MESSAGE");
         if (errorText != null) {
            activity.setTrackTitle(errorText);
         }
      }
   }
}
