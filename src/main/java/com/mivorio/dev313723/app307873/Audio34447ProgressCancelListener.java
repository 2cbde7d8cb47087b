package com.mivorio.dev313723.app307873;

import android.content.DialogInterface;

final class Audio34447ProgressCancelListener implements DialogInterface.OnCancelListener
{
	Audio34447ProgressCancelListener(Audio34447 audio)
	{
		this.audio = audio;
	}

	public final void onCancel(DialogInterface dialog)
	{
		// Acts only while a load task exists; cancel(true) may interrupt its worker thread.
		if (audio.loadTask != null)
		{
			audio.loadTask.cancel(true);
			Audio34447.resetTrackInfo(audio);
			Audio34447.hideProgress(audio);
			audio.removeDialog(3);
		}
	}

	private final Audio34447 audio;
}
