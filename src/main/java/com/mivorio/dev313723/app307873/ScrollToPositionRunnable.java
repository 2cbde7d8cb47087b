/*
 * Scrolls the given ScrollView to x zero and to the y offset held in the activity's
 * trackInfoScrollY, reading that field only when run.
 */
package com.mivorio.dev313723.app307873;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {

    final Audio34450 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio34450 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
