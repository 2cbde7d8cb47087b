/*
 * When its dialog is cancelled, stops the activity's pending info task with cancel(true), clears
 * infoTask and infoItem and removes dialog 3.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class LoadTaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio34450 activity;

    LoadTaskCancelListener(Audio34450 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Nothing happens when no task is pending.
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.infoItem = null;
            this.activity.infoTask = null;
            this.activity.removeDialog(3);
        }
    }
}
