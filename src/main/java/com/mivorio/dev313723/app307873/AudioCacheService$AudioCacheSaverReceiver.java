/*
 * Receives the saver's result broadcasts and acts on the save the service is tracking by file
 * name: it re-broadcasts the outcome and clears the saving state. Whether the save succeeded, was
 * cancelled or failed, it then starts any load left pending by requestCacheLoad. Switching cache
 * files is therefore a save of the old file followed by a load of the new one, in that order.
 */
package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action=intent.getAction();
		if ("com.mivorio.dev313723.app307873.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FILENAME");
			// Only a reply naming the current savingFileName counts; any other reply belongs to a
			// different save and is dropped.
			if (fileName!=null && fileName.equals(service.savingFileName))
			{
				service.broadcastSaved(fileName);
				service.saving=false;
				service.savingFileName = "";
				// startLoad clears the pending name itself when it starts the load. Clearing it
				// again here also drops it when startLoad skips because that file is already
				// loading.
				if (service.pendingFileName!=null && service.pendingFileName.length()>0)
				{
					service.startLoad(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.mivorio.dev313723.app307873.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FILENAME");
			if (fileName!=null && fileName.equals(service.savingFileName))
			{
				service.broadcastCancelled(fileName);
				service.saving=false;
				service.savingFileName = "";
				if (service.pendingFileName!=null && service.pendingFileName.length()>0)
				{
					service.startLoad(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.mivorio.dev313723.app307873.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FILENAME");
			if (fileName!=null && fileName.equals(service.savingFileName))
			{
				service.broadcastError();
				service.saving=false;
				service.savingFileName = "";
				if (service.pendingFileName!=null && service.pendingFileName.length()>0)
				{
					service.startLoad(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
