/*
 * Scrolls the given ScrollView to horizontal offset zero and to the vertical offset held in the
 * activity's trackInfoScrollY, reading that field only when run.
 */
package com.mivorio.dev313723.app307873;

import android.widget.ScrollView;

final class AlternateScrollToPositionRunnable implements Runnable {
	final Audio34450 activity;
	final ScrollView scrollView;

	AlternateScrollToPositionRunnable(final Audio34450 activity, final ScrollView scrollView) {
		super();

		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
