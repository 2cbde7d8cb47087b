/*
 * Receives the loader's result broadcasts for the owning service and acts only on those whose file
 * name matches the load in progress, so replies for another file are dropped. On success it puts
 * the received cache into the service, attaches a listener to it and re-broadcasts the result. On
 * cancel or error it only re-broadcasts. Each accepted reply clears the service's loading flag and
 * name, which lets startLoad accept that name again.
 */
package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	/**
	 * The receiver reads and writes the service's package-private loading fields directly.
	 */
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action=intent.getAction();
		if ("com.mivorio.dev313723.app307873.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			final String fileName = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FILENAME");
			// A null name, or one that differs from loadingFileName, is treated as a stale reply
			// and changes nothing.
			if (fileName != null && fileName.equals(service.loadingFileName))
			{
				service.loadedFileName = fileName;
				service.cache = intent.getParcelableExtra("com.mivorio.dev313723.app307873.extra.AUDIO_CACHE");

				// This load covers the pending request, so the pending name is cleared and a later
				// save completion will not start it again.
				if (fileName.equals(service.pendingFileName))
					service.pendingFileName = "";
				// The listener goes on the newly received cache object so that its item changes
				// reach the service, as onCreate does for the first cache.
				service.cache.setCacheListener(new ServiceCacheListener(service));
				service.broadcastLoaded(fileName);
				service.loading=false;
				service.loadingFileName = "";
			}
		} else if ("com.mivorio.dev313723.app307873.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			final String fileName = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName))
			{
				service.broadcastCancelled(fileName);
				service.loading=false;
				service.loadingFileName = "";
			}
		} else if ("com.mivorio.dev313723.app307873.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName))
			{
				service.broadcastError();
				service.loading=false;
				service.loadingFileName = "";
			}
		}
	}
}
