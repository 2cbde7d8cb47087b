/*
 * Clears audio.showingTrackInfo on any button click of the dialog it is attached to; the which
 * argument is ignored.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio34450 audio;

    DialogClickListener(Audio34450 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
