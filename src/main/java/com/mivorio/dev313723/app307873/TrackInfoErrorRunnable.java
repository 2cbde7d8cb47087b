/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev313723.app307873;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio34450 audio;

    TrackInfoErrorRunnable(Audio34450 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
