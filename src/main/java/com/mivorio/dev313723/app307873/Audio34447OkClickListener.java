/*
 * Clears the owning screen's showingTrackInfo flag when the dialog button it is attached to is
 * clicked, whichever button was pressed.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class Audio34447OkClickListener implements DialogInterface.OnClickListener
{
	Audio34447OkClickListener(Audio34448 audio)
	{
		this.audio = audio;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		audio.showingTrackInfo = false;
	}

	private final Audio34448 audio;
}
