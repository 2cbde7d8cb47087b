/*
 * Refreshes the seek bar and the elapsed-time label from the service's current position. Only
 * while the service reports playing does it post the activity's progressRunnable again one second
 * later on the seek bar. With no service or no seek bar it does nothing and posts nothing.
 */
package com.mivorio.dev313723.app307873;

final class ProgressUpdateRunnable implements Runnable {

    final Audio34450 activity;

    ProgressUpdateRunnable(Audio34450 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int t = this.activity.audioService.getPosition();
                // A position of -1 is still set as progress, but the label reads 0:00 instead of a
                // formatted time.
                if (t != -1) {
                    this.activity.seekBar.setProgress(t);
                    this.activity.setCurrentTime(TimeFormatter
                            .format(t));
                } else {
                    this.activity.seekBar.setProgress(t);
                    this.activity.setCurrentTime("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(
                    		this.activity.progressRunnable, 1000L);
                }
            }
        }
    }
}
