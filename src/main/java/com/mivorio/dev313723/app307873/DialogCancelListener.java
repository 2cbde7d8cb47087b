/*
 * Resets the owning screen's showingTrackInfo flag when the dialog is cancelled, for example by
 * the back button.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	DialogCancelListener(Audio34448 audio)
	{
		this.audio = audio;
	}

	public final void onCancel(DialogInterface dialog)
	{
		audio.showingTrackInfo = false;
	}

	private final Audio34448 audio;
}
