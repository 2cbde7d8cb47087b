/*
 * Sets the activity's showingTrackInfo flag back to false on any button click in the dialog it is
 * set on, whatever button was pressed.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener {

    final Audio34450 activity;

    DialogDismissClickListener(Audio34450 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
