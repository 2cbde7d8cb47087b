/*
 * Refreshes the seek bar and current-time label from the player position. While playing it reposts
 * audio.progressRunnable on the seek bar after 1000 ms, so the refresh repeats until playback
 * stops.
 */
package com.mivorio.dev313723.app307873;

final class AltProgressUpdater implements Runnable {
    final Audio34450 audio;

    AltProgressUpdater(Audio34450 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null && audio.seekBar != null) {
            int position = this.audio.audioService.getPosition();

            if (position != -1) {
                audio.seekBar.setProgress(position);
                audio.setCurrentTime(TimeFormatter.format(position));
            } else {
                audio.seekBar.setProgress(position);
                // A position of -1 is still written to the seek bar, but the label shows 0:00
                // instead of a formatted value.
                audio.setCurrentTime("0:00");
            }

            if (this.audio.audioService.isPlaying()) {
                audio.seekBar.postDelayed(audio.progressRunnable, 1000);
            }
        }
    }
}
