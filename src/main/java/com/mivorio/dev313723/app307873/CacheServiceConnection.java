/*
 * Binds the cache service to the owning Audio34448 screen. On connect it stores the service, marks
 * the screen as restoring and asks for the cache file to be loaded; on disconnect it clears both.
 */
package com.mivorio.dev313723.app307873;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
	CacheServiceConnection(Audio34448 audio)
	{
		this.audio = audio;
	}

	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
		audio.restoring = true;
		audio.cacheService.requestCacheLoad("Audio34448_cache.dat");
		audio.currentIndex();
		// the cache file may be loaded already; otherwise its LOADED broadcast runs the sync
		audio.updateCacheStatus();
	}

	public final void onServiceDisconnected(ComponentName name)
	{
		audio.restoring = false;
		// With cacheService null, both background tasks return false at once without touching any
		// item.
		audio.cacheService = null;
		audio.currentIndex();
	}

	private final Audio34448 audio;
}
