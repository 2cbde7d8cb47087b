/*
 * Binds the screen to AudioCacheService. Connecting stores the service, sets active and requests
 * this screen's cache file; disconnecting clears active and the reference, and currentIndex() is
 * called after either change.
 */
package com.mivorio.dev313723.app307873;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {
    final Audio34450 audio;

    CacheConnection(Audio34450 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.active = true;
        audio.audioCacheService.requestCacheLoad("Audio34449_cache.dat");
        this.audio.currentIndex();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.active = false;
        // With the reference nulled, CacheRefreshTask skips all of its cache work.
        this.audio.audioCacheService = null;
        this.audio.currentIndex();
    }
}
