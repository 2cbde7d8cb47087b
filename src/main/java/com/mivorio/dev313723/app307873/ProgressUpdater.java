/*
 * Runnable that copies the audio service's position into the seek bar and time label, then reposts
 * audio.progressUpdater on the seek bar after 1000 ms. Reposting happens only while the service is
 * playing.
 */
package com.mivorio.dev313723.app307873;

final class ProgressUpdater implements Runnable
{
	ProgressUpdater(Audio34448 audio)
	{
		this.audio = audio;
	}

	public final void run()
	{
		if (audio.audioService != null)
		{
			if (audio.seekBar != null)
			{
				int position = audio.audioService.getPosition();
				// A position of -1 still goes to setProgress, but the label shows 0:00 instead of
				// a formatted time.
				if (position != -1)
				{
					audio.seekBar.setProgress(position);
					Audio34448.showCurrentTime(audio, Audio34448.formatTime(position));
				}
				else
				{
					audio.seekBar.setProgress(position);
					Audio34448.showCurrentTime(audio, "0:00");
				}
				// keep updating once a second while playing
				if (audio.audioService.isPlaying())
				{
					audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
				}
			}
		}
	}

	private final Audio34448 audio;
}
