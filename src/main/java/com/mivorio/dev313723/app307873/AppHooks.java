package com.mivorio.dev313723.app307873;

import android.content.Context;

/**
 * The app's start hook: keeps the application context that NetworkUtil and the cache map's path
 * need. Called by the screens' onCreate and by AudioCacheService.onCreate.
 */
final class AppHooks
{
	static Context context;

	static void attach(Context c)
	{
		context = c.getApplicationContext();
	}
}
