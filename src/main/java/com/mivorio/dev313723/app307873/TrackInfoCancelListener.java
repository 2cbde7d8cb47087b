/*
 * On cancel it stops a running infoTask with cancel(true), clears infoItem and infoTask and
 * removes dialog 3; when there is no task it does nothing.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio34450 audio;

    TrackInfoCancelListener(Audio34450 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.infoTask != null) {
            this.audio.infoTask.cancel(true);
            audio.infoItem = null;
            audio.infoTask = null;
            audio.removeDialog(3);
        }
    }
}
