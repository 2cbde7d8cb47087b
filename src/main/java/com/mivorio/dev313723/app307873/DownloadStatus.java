package com.mivorio.dev313723.app307873;

/**
 * Status of a cache item: NONE for an unknown item, READY when idle, QUEUED to DOWNLOADED /
 * CANCELLED / ERROR along a download, PLAYING to PAUSED mirroring the player. Sent by name.
 */
public enum DownloadStatus
{
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
}
