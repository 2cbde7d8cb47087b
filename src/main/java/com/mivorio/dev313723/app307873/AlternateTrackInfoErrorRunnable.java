/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; infoTask and
 * infoItem are left as they are.
 */
package com.mivorio.dev313723.app307873;

import android.widget.Toast;

final class AlternateTrackInfoErrorRunnable implements Runnable {
	final Audio34450 activity;

	AlternateTrackInfoErrorRunnable(final Audio34450 activity) {
		super();

		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
