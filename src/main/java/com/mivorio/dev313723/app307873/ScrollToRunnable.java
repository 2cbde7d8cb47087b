/*
 * Scrolls the given ScrollView to x 0 and the saved trackInfoScrollY, which is read when run()
 * executes rather than when the runnable is created.
 */
package com.mivorio.dev313723.app307873;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
    final Audio34450 audio;
    final ScrollView scrollView;

    ScrollToRunnable(Audio34450 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
