package com.mivorio.dev313723.app307873;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio34449 audio;

    SeekBarListener(Audio34449 audio) {
        this.audio = audio;
    }

    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user drags act here, so the updater's own setProgress calls never trigger a seek.
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            // The label follows the drag even when no seek happens because this playlist isn't the
            // one playing.
            Audio34449.setCurrentTime(audio, Audio34449.formatTime(progress));
        }
    }

    @Override public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
