/*
 * Reacts only to the user dragging the seek bar. It seeks the audio service when this screen's
 * playlist is the one playing, and updates the time label in both cases.
 */
package com.mivorio.dev313723.app307873;

import android.widget.SeekBar;

final class Audio34447SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	Audio34447SeekBarListener(Audio34448 audio)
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
		// Programmatic setProgress calls, such as the position updater's, arrive with fromUser
		// false and are ignored.
		if (fromUser && audio.audioService != null)
		{
			// A different playlist's player is not seeked, but the label still shows the dragged
			// position.
			if (audio.isPlayingPlaylist())
			{
				audio.audioService.seekTo(progress);
			}
			
			Audio34448.showCurrentTime(audio, Audio34448.formatTime(progress));
		}
	}

	private final Audio34448 audio;
}
