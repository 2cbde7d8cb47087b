/*
 * Keeps the activity's cache service reference: on connect it stores the service, sets active and
 * requests a load of the named cache file; on disconnect it clears both.
 */
package com.mivorio.dev313723.app307873;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

    final Audio34450 activity;

    CacheServiceConnection2(Audio34450 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.audioCacheService = ((AudioCacheService) ((ServiceBinder) service)
                .getService());
        this.activity.active = true;
        this.activity.audioCacheService
                .requestCacheLoad("Audio34451_cache.dat");

        // currentIndex() runs on both paths with its result ignored, after the service field has
        // been set or cleared.
        this.activity.currentIndex();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.active = false;
        this.activity.audioCacheService = null;
        this.activity.currentIndex();
    }
}
