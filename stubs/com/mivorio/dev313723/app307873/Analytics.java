package com.mivorio.dev313723.app307873;

import android.app.Activity;

/**
 * Stand-in for the outside analytics service (not part of the app): the screens call these
 * lifecycle hooks; this stand-in records nothing and reports analytics as disabled.
 */
final class Analytics {

    private Analytics() {
    }

    static void onCreate() {
    }

    static void onStart() {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onBeforePause() {
    }

    static void onPause() {
    }

    static void onStop() {
    }

    static void onDestroy() {
    }

    static void onBackPressed(Activity activity) {
    }

    /** No analytics run in this build. */
    static boolean isEnabled() {
        return false;
    }
}
