package com.mivorio.dev313723.app307873;

/**
 * Told after every change of a cache item (status, flag, path or progress).
 */
interface CacheListener
{
	void onItemChanged(String fromUri, DownloadStatus status);
}
