package com.mivorio.dev313723.app307873;

import android.widget.SeekBar;

/**
 * Handles only user drags of the seek bar: it seeks the audio service if this screen's playlist is
 * playing, and always updates the time label.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	SeekBarListener(Audio34448 audio)
	{
		this.audio = audio;
	}

	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Programmatic updates, such as ProgressUpdater's setProgress, come with fromUser false
		// and are ignored.
		if (fromUser && audio.audioService != null)
		{
			// A different playlist's player is never seeked.
			if (audio.isPlayingPlaylist())
			{
				audio.audioService.seekTo(progress);
			}
			
			Audio34448.showCurrentTime(audio, Audio34448.formatTime(progress));
		}
	}

	private final Audio34448 audio;
}
