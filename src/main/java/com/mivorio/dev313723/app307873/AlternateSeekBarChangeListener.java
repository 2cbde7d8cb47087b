/*
 * Turns user drags of the seek bar into playback seeks and an updated elapsed-time label; the
 * touch start and stop callbacks do nothing.
 */
package com.mivorio.dev313723.app307873;

import android.widget.SeekBar;

final class AlternateSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Audio34450 activity;

	AlternateSeekBarChangeListener(final Audio34450 activity) {
		super();

		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set by code arrives with fromUser false and is ignored, so it never triggers a
		// seek.
		if (fromUser) {
			if (activity.audioService != null) {
				if (activity.isPlayingPlaylist()) {
					activity.audioService.seekTo(progress);
				}
				activity.setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

}
