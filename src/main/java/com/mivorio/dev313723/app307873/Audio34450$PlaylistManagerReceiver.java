/*
 * Applies the playlist manager's broadcasts to the Audio34450 screen. A loaded or expanded
 * playlist replaces the screen's playlist, takes the shuffle and repeat modes from preferences, is
 * handed to the audio service, refills the list and refreshes the mode indicators; a loaded one is
 * also saved back. When no stored playlist loads, the screen asks for an expansion instead, and an
 * expansion error only stops the progress spinner. Whatever the action, the cache status sync runs
 * afterwards and a pending track info fetch is restarted once a playlist exists.
 */
package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class Audio34450$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio34450 activity;

	public Audio34450$PlaylistManagerReceiver(Audio34450 act) {
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the playlist field is replaced: the service should follow only if
			// it holds no list or holds the screen's current one.
			boolean updateService = (activity.audioService != null) && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// The arrived playlist's own modes are overwritten with the ones from preferences.
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist p = intent.getParcelableExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST");
			if (p != null) {
				activity.playlist = p;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				// If we have an audio service, update its playlist
				activity.updateServicePlaylist(activity.playlist);

				activity.updateList(activity.getListView());

				activity.updateModeIndicators();

				activity.savePlaylist();

				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.savePlaylistState();
				}

				activity.updateSeekBar();

				// A paused service keeps the time indicator blinking after the reload.
				if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Paused) {
					if (activity.indicator != null) {
						activity.indicator.startBlinking();
					}
				}
			}
		} else if ("com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No stored playlist: ask the manager to expand a fresh one from the track resources.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean updateService = (activity.audioService != null) && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist p = intent.getParcelableExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST");
			if (p != null) {
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				// If we have an audio service, update its playlist
				activity.updateServicePlaylist(activity.playlist);

				activity.updateList(activity.getListView());

				activity.updateModeIndicators();

				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.savePlaylistState();
				}

			}
			// Runs even when the PLAYLIST extra is missing, so the spinner started by
			// expandPlaylist stops either way.
			activity.hideProgress();
		} else if (!"com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws if the STATUS extra names no PlaylistStatus constant.
				PlaylistStatus ps = PlaylistStatus.valueOf(status);
				switch (ps) {
					case ERROR_EXPANDING: {
						// We need to stop the progress icon if we can
						activity.hideProgress();
						break;
					}

					default:
						break;
				}
			}
		}
		// A playlist that has arrived runs the cache status sync.
		activity.updateCacheStatus();
		// A track info fetch that waits for the playlist starts now, as dialog 3 is prepared afresh.
		if (activity.playlist != null && activity.infoTask != null
				&& activity.infoTask.getStatus() == AsyncTask.Status.PENDING) {
			activity.removeDialog(3);
			activity.showDialog(3);
		}
	}
}
