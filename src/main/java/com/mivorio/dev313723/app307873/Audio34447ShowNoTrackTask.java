/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev313723.app307873;

import android.widget.Toast;

final class Audio34447ShowNoTrackTask implements Runnable
{
	Audio34447ShowNoTrackTask(Audio34448 audio)
	{
		this.audio = audio;
	}

	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio34448 audio;
}
