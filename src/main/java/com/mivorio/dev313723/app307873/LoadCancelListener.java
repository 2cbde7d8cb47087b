/*
 * Cancel handler that resets the activity's showingTrackInfo flag to false when the dialog it is
 * attached to is cancelled.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {

    final Audio34450 activity;

    LoadCancelListener(Audio34450 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
