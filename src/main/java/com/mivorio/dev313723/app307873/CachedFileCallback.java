package com.mivorio.dev313723.app307873;

/**
 * Finishes AudioCacheService.deleteCached: a deleted file unflags its item, sets it READY and
 * broadcasts DELETED; a failure broadcasts the error.
 */
final class CachedFileCallback
{
	private final AudioCacheService service;
	private final String fromUri;
	private final String filePath;

	CachedFileCallback(AudioCacheService service, String fromUri, String filePath)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	void onFileDeleted(boolean deleted)
	{
		if (service.cache == null)
			return;
		if (deleted)
		{
			service.setItemFlag(fromUri, false);
			service.setItemStatus(fromUri, DownloadStatus.READY);
			service.broadcastDeleted(fromUri, filePath);
		}
		else
			service.broadcastErrorMessage(fromUri, "Could not delete " + filePath);
	}
}
