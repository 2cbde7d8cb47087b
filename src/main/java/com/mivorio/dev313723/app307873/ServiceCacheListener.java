package com.mivorio.dev313723.app307873;

/**
 * Turns every item change of the service's own cache map into an AudioCache STATUS_CHANGE
 * broadcast.
 */
final class ServiceCacheListener implements CacheListener
{
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onItemChanged(String fromUri, DownloadStatus status)
	{
		service.broadcastStatusChange(fromUri, status);
	}
}
