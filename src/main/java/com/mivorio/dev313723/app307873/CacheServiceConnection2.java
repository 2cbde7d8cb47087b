package com.mivorio.dev313723.app307873;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

    final Audio34451 activity;

    CacheServiceConnection2(Audio34451 paramActivity) {
        this.activity = paramActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.audioCacheService = ((AudioCacheService) ((ServiceBinder) service)
                .getService());
        this.activity.active = true;
        // Each connect asks the service to load this cache file.
        this.activity.audioCacheService
                .requestCacheLoad("Audio34451_cache.dat");

        Audio34451.currentPlayOrder();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.active = false;
        // Disconnect drops both the active flag and the activity's cache state.
        this.activity.clearCacheState();
        Audio34451.currentPlayOrder();
    }
}
