package com.mivorio.dev313723.app307873;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

 final class PlaybackServiceConnection implements ServiceConnection {

    final Audio34450 activity;

    PlaybackServiceConnection(Audio34450 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder holding an AudioService, or the cast throws.
        this.activity.audioService = ((AudioService) ((ServiceBinder) service)
                .getService());
        this.activity.serviceConnected = true;
        this.activity.updateSeekBar();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.indicator.startBlinking();
        }

        if ((this.activity.playlist != null)
                && (this.activity.audioService != null)) {
            Playlist servicePlaylist = this.activity.audioService
                    .getPlaylist();
            // A null or empty service playlist is replaced; another instance of this playlist is
            // adopted by the activity; another playlist is left alone.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                // the service has no playlist yet, so hand it ours
                this.activity.audioService
                        .setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService
                        .setCurrentIndex(this.activity.currentIndex());
            } else if (this.activity.playlist.matches(servicePlaylist)) {
                // another instance of this playlist, so adopt the service's and refresh
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.refresh();
                this.activity.audioService
                        .setCurrentIndex(this.activity.currentIndex());

                this.activity.currentIndex();
                // The adapter is pointed at the service's playlist too, so the list and the
                // activity show the same items.
                PlaylistAdapter p = (PlaylistAdapter) this.activity
                        .getListAdapter();
                if (p != null) {
                    p.setPlaylist(servicePlaylist);
                }
            }
            this.activity.currentIndex();
        }
        // Runs on every connect, after any playlist swap, so the indicators show the final list's
        // modes.
        this.activity.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; the audioService field is not reset here.
        this.activity.serviceConnected = false;
    }
}
