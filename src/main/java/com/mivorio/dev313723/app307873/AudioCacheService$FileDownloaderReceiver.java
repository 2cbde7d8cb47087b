/*
 * Receives the downloader's progress and result broadcasts and copies them into the service's
 * cache as item statuses, keyed by source URI. Broadcasts for a URI with no cache item are
 * ignored, so downloads the cache did not record leave it unchanged. DOWNLOADING and DOWNLOADED
 * are also re-broadcast under the service's own actions, with the target path. A cancellation only
 * changes the status. An error sets the ERROR status and then sends one of the service's error
 * broadcasts.
 */
package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action=intent.getAction();
		// This is a separate if rather than else-if. An intent carries a single action, so at most
		// one branch runs either way.
		if ("com.mivorio.dev313723.app307873.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				final String toPath = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.TO_PATH");
				service.cache.setItemStatus(fromUri, DownloadStatus.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
		}

		if ("com.mivorio.dev313723.app307873.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			final String fromUri = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && service.cache.hasItem(fromUri))
			{
				final String toPath = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.TO_PATH");
				// The item is flagged before its status moves to DOWNLOADED. deleteCached sets the
				// same flag back to false when a cached file is missing.
				service.cache.setItemFlag(fromUri, true);
				service.cache.setItemStatus(fromUri, DownloadStatus.DOWNLOADED);
				// The autoplay choice from the download request is passed through unchanged and
				// defaults to false when absent.
				final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev313723.app307873.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		}
		else if ("com.mivorio.dev313723.app307873.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			final String fromUri = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && service.cache.hasItem(fromUri))
			{
				service.cache.setItemStatus(fromUri, DownloadStatus.CANCELLED);
			}
		}
		else if ("com.mivorio.dev313723.app307873.FileDownloader.broadcast.ERROR".equals(action))
		{
			final String fromUri = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && service.cache.hasItem(fromUri))
			{
				service.cache.setItemStatus(fromUri, DownloadStatus.ERROR);
				final String message = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.ERROR_MESSAGE");
				// A non-empty message is forwarded through broadcastErrorMessage; otherwise a plain
				// error with an empty file is sent.
				if (message!=null && message.length()>0)
					service.broadcastErrorMessage(fromUri, message);
				else
					service.broadcastError();
			}
		}
	}
}
