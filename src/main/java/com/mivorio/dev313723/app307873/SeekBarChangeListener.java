/*
 * Seeks the playback service to the position the user drags the seek bar to and shows that
 * position as the elapsed time; touch start and stop are ignored.
 */
package com.mivorio.dev313723.app307873;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    final Audio34450 activity;

    SeekBarChangeListener(Audio34450 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser && this.activity.audioService != null) {
            // Outside playlist playback no seek is sent, but the label still follows the drag.
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
