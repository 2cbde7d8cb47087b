package com.mivorio.dev313723.app307873;

import android.view.View;

/**
 * Each run shows or hides the current-time label according to currentTimeHidden, then flips it. It does
 * nothing while the label is null.
 */
final class AltBlinkRunnable implements Runnable {
    final Audio34450 audio;

    AltBlinkRunnable(Audio34450 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.timeCurrent != null) {
            if (this.audio.currentTimeHidden) {
                audio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrent.setVisibility(View.INVISIBLE);
            }

            audio.currentTimeHidden = !audio.currentTimeHidden;
        }
    }
}
