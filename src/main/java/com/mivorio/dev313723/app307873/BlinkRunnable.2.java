package com.mivorio.dev313723.app307873;

import android.view.View;

/**
 * One blink step per run: shows or hides timeCurrent by flag, then flips flag. With no view there
 * is no step and the flag holds.
 */
final class BlinkRunnable implements Runnable {

    final Audio34451 activity;

    BlinkRunnable(Audio34451 paramActivity) {
        this.activity = paramActivity;
    }

    @Override
    public final void run() {
        if (this.activity.timeCurrent != null) {
            if (this.activity.flag) {
            	this.activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
            	this.activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            this.activity.flag = !this.activity.flag;
        }
    }
}
