/*
 * Connects the screen to AudioService and reconciles the two. On connect it stores the service,
 * refreshes the seek bar and sets the time label's blinking from the player state. It then syncs
 * playlists: an empty service gets this screen's playlist, and a matching service playlist
 * replaces the screen's copy. Disconnect clears only serviceConnected.
 */
package com.mivorio.dev313723.app307873;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

final class AltPlaybackConnection implements ServiceConnection {
    final Audio34450 audio;

    AltPlaybackConnection(Audio34450 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceConnected = true;
        this.audio.updateSeekBar();
        // A player paused on this screen's playlist blinks the time label; otherwise it stops blinking.
        if (this.audio.audioService.getState() == PlayerState.Paused && this.audio.isPlayingPlaylist()) {
            this.audio.indicator.startBlinking();
        } else if (this.audio.timeCurrent != null) {
            this.audio.indicator.stopBlinking();
            // The label is forced visible after the blink stops, in case the blink left it hidden.
            this.audio.timeCurrent.setVisibility(View.VISIBLE);
        }

        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist updated = audio.audioService.getPlaylist();
            if (updated == null || updated.size() == 0) {
                // The service has no playlist yet, so hand it ours
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refresh();
                this.audio.audioService.setCurrentIndex(this.audio.currentIndex());
            } else {
                // When the playlists do not match, neither one is changed.
                if (this.audio.playlist.matches(updated)) {
                    // Adopting the service's instance keeps the screen and its adapter on the same
                    // object the service uses.
                    this.audio.playlist = updated;
                    this.audio.audioService.refresh();
                    this.audio.audioService.setCurrentIndex(this.audio.currentIndex());
                    this.audio.currentIndex();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(updated);
                    }
                }
            }
            this.audio.currentIndex();
        }
        this.audio.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the connected flag is cleared; audioService is not reset here.
        audio.serviceConnected = false;
    }
}
