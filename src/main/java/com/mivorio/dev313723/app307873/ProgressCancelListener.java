/*
 * When the progress dialog is cancelled, cancels the pending load task, clears the track-info item
 * and load task, and removes dialog 3.
 */
package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener
{
	ProgressCancelListener(Audio34448 audio)
	{
		this.audio = audio;
	}

	public final void onCancel(DialogInterface dialog)
	{
		// If no load task is pending, the cancel does nothing further.
		if (audio.loadTask != null)
		{
			audio.loadTask.cancel(true);
			Audio34448.clearTrackInfoItem(audio);
			Audio34448.clearLoadTask(audio);
			audio.removeDialog(3);
		}
	}

	private final Audio34448 audio;
}
