/*
 * Click handler that sets the activity's showingTrackInfo flag back to false on any button click
 * in the dialog it is attached to, whichever button was pressed.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class AlternateDialogDismissClickListener implements DialogInterface.OnClickListener {
	final Audio34450 activity;

	AlternateDialogDismissClickListener(Audio34450 activity) {
		super();

		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
