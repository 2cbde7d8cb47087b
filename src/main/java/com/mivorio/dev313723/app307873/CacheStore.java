package com.mivorio.dev313723.app307873;

/**
 * The audio cache: for each remote URI, its local file, cached flag, download status and
 * listening progress. Setters create a missing item.
 */
interface CacheStore
{
	boolean hasItem(String fromUri);

	CacheItem getItem(String fromUri);

	DownloadStatus getStatus(String fromUri);

	boolean isCached(String fromUri);

	String getFilePath(String fromUri);

	String getLocalName(String fromUri);

	String createFilePath(String fromUri);

	String getCachePath();

	void setItemFlag(String fromUri, boolean flag);

	void setItemPath(String fromUri, String toPath);

	void setItemStatus(String fromUri, DownloadStatus status);

	void setItemProgressStatus(String fromUri, int progress, DownloadStatus status);

	void setItemProgress(String fromUri, int progress);

	void setCacheListener(CacheListener cacheListener);
}
