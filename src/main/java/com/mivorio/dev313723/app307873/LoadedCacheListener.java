package com.mivorio.dev313723.app307873;

/**
 * Listener of a cache map that came from AudioCacheLoader: its item changes become AudioCache
 * STATUS_CHANGE broadcasts of the receiver's service.
 */
final class LoadedCacheListener implements CacheListener
{
	private final AudioCacheService$AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void onItemChanged(String fromUri, DownloadStatus status)
	{
		receiver.service.broadcastStatusChange(fromUri, status);
	}
}
