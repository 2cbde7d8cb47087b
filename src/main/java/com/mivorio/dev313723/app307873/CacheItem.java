package com.mivorio.dev313723.app307873;

/**
 * One entry of the audio cache: local file path, cached flag, status and listening progress.
 */
final class CacheItem
{
	private static final CacheItem EMPTY = new CacheItem();

	String path = "";
	boolean cached;
	DownloadStatus status = DownloadStatus.NONE;
	int progress;

	/** A neutral item for an unknown URI; never stored in a map. */
	static CacheItem empty()
	{
		return EMPTY;
	}

	boolean isCached()
	{
		return cached;
	}

	DownloadStatus getStatus()
	{
		return status;
	}
}
