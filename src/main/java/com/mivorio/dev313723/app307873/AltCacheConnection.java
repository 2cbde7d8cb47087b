/*
 * Binds the screen to AudioCacheService. On connect it stores the service, sets active, asks for
 * this screen's cache file and syncs cache status; on disconnect it clears active and the service
 * reference.
 */
package com.mivorio.dev313723.app307873;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheConnection implements ServiceConnection {
    final Audio34450 audio;

    AltCacheConnection(Audio34450 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.active = true;
        audio.audioCacheService.requestCacheLoad("Audio34450_cache.dat");
        this.audio.currentIndex();
        // the cache file may be loaded already; otherwise its LOADED broadcast runs the sync
        this.audio.updateCacheStatus();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.active = false;
        // With the reference nulled, code that checks audioCacheService for null skips cache work
        // after the service goes away.
        this.audio.audioCacheService = null;
        this.audio.currentIndex();
    }
}
