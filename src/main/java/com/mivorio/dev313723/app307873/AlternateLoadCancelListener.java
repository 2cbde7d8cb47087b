/*
 * Cancel handler that sets the activity's showingTrackInfo flag back to false when the dialog it
 * is attached to is cancelled.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class AlternateLoadCancelListener implements DialogInterface.OnCancelListener {
	final Audio34450 activity;

	AlternateLoadCancelListener(Audio34450 activity) {
		super();

		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
