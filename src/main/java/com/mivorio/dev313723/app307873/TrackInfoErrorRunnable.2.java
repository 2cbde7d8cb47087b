package com.mivorio.dev313723.app307873;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio34450 activity;

    TrackInfoErrorRunnable(Audio34450 paramActivity) {
        this.activity = paramActivity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed here; hideProgress is not called and showingTrackInfo is
        // unchanged.
        this.activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
