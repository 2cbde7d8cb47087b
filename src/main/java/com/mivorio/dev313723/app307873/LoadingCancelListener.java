/*
 * Clears audio.showingTrackInfo when the attached dialog is cancelled; the dialog argument is not
 * used.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class LoadingCancelListener implements DialogInterface.OnCancelListener {
    final Audio34450 audio;

    LoadingCancelListener(Audio34450 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
