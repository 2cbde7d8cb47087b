/*
 * When its dialog is cancelled, stops the activity's pending info task with cancel(true), then
 * clears infoTask and infoItem.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class AlternateLoadTaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio34450 activity;

	AlternateLoadTaskCancelListener(final Audio34450 activity) {
		super();

		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no task pending nothing happens, so dialog 3 is not removed on that path.
		if (activity.infoTask != null) {
			activity.infoTask.cancel(true);
			activity.infoItem = null;
			activity.infoTask = null;
			activity.removeDialog(3);
		}
	}
}
