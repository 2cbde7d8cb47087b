/*
 * Handles the playlist manager's replies for this screen and finishes each reply by rerunning the
 * cache status sync. A loaded or expanded playlist replaces the activity's playlist, receives the
 * stored repeat and shuffle modes, is matched to the service's current track by adopt, and
 * rebuilds the list and the mode indicators. The service is given the new playlist when it had
 * none or was holding the same playlist as the screen. A failed load asks for an expansion from
 * the resource arrays, and an expansion error only hides the progress spinner that the expansion
 * started.
 */
package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receiver handles the playlist manager's broadcasts: playlist loaded,
 * not loaded, saved, expanded, and errors.
 */
public class Audio34448$PlaylistManagerReceiver extends BroadcastReceiver {
   final Audio34448 activity;

   public Audio34448$PlaylistManagerReceiver(Audio34448 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Decided before activity.playlist is replaced, because isSamePlaylist has to compare the
         // service's playlist with the one still on screen; after the swap it would compare
         // against the incoming playlist.
         boolean updateService = false;
         if (activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.isSamePlaylist(activity.playlist)) {
               updateService = true;
            }
         }

         // Apply the current repeat and shuffle settings to the loaded playlist.
         RepeatMode repeatMode = activity.getRepeatMode();
         ShuffleMode shuffleMode = activity.getShuffleMode();

         // A reply without a playlist extra skips the whole update, leaving the old playlist, list
         // and service untouched.
         Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST");
         if (newPlaylist != null) {
            activity.playlist = newPlaylist;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setShuffleMode(shuffleMode);

            // adopt copies the service's current index and player state onto the new playlist, so
            // the row being played stays marked after the reload.
            Audio34448.adopt(activity, activity.playlist);

            // Regenerate the list view from the new playlist
            Audio34448.refreshListAdapter(activity, activity.getListView());

            Audio34448.refreshIndicators(activity);

            // The freshly loaded playlist, now carrying the stored modes, is sent back to the
            // manager to be written to the playlist file.
            activity.savePlaylist();
            if (updateService) {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.savePlaylistState();
            }

            // Position and buttons are reread; the ticker restarts only when the service is
            // paused, matching the Paused handling in the playback receiver.
            activity.updateSeekBar();
            if (activity.audioService != null && activity.audioService.getState() == PlayerState.Paused) {
               Audio34448.startTicker(activity);
            }
         }
      } else if ("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // No usable playlist came back, so the manager is asked to build one from the resource
         // arrays; expandPlaylist also shows the progress spinner that the EXPANDED or ERROR reply
         // hides.
         activity.expandPlaylist();
      } else if ("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         // Same steps as the loaded branch except the save: the expand request already carries
         // SAVE_AFTER_EXPANDING, so writing the file is left to the manager.
         boolean updateService = false;
         if (activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.isSamePlaylist(activity.playlist)) {
               updateService = true;
            }
         }

         // Apply the current repeat and shuffle settings to the expanded playlist.
         RepeatMode repeatMode = activity.getRepeatMode();
         ShuffleMode shuffleMode = activity.getShuffleMode();

         Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST");
         if (newPlaylist != null) {
            activity.playlist = newPlaylist;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setShuffleMode(shuffleMode);

            Audio34448.adopt(activity, activity.playlist);

            // Regenerate the list view from the new playlist
            Audio34448.refreshListAdapter(activity, activity.getListView());

            Audio34448.refreshIndicators(activity);

            if (updateService) {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.savePlaylistState();
            }
         }

         // Hidden even when the reply carried no playlist, so the spinner started by
         // expandPlaylist never outlives the request.
         activity.hideProgress();
      } else if ("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev313723.app307873.Audio34448.PlaylistManager.broadcast.ERROR".equals(action)) {
         String status = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS");
         if (status != null) {
            // valueOf throws IllegalArgumentException when the status is not a PlaylistStatus
            // constant.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus) {
               // Only an expansion failure needs handling here, to clear the spinner; other
               // statuses leave the screen as it is.
               case ERROR_EXPANDING:
                  activity.hideProgress();
                  break;
               default:
                  break;
            }
         }
      }
      // A playlist that has arrived runs the cache status sync.
      activity.updateCacheStatus();
   }
}
