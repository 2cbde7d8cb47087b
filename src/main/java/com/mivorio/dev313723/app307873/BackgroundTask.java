/*
 * Runs off the UI thread to bring the cache service's item flags and statuses in line with network
 * availability and the audio service's playback, then asks the list adapter to redraw if anything
 * changed. The audio field must be assigned before execute, since the constructor leaves it null
 * and both doInBackground and onPostExecute read it. Cached flags depend on general connectivity,
 * while queued downloads start only on Wi-Fi.
 */
package com.mivorio.dev313723.app307873;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class BackgroundTask extends AsyncTask
{
	BackgroundTask()
	{
	}

	protected final Object doInBackground(Object[] params)
	{
		// Set to true by every flag or status write, so onPostExecute redraws only when the pass
		// changed something.
		boolean anyUpdated = false;
		// Missing playlist or cache service: the pass does nothing and returns false.
		if (audio.playlist != null && audio.cacheService != null)
		{
			// Both network checks are taken once, before the loop, and shared by every item in the
			// pass.
			boolean isWifiConnected = NetworkUtil.isWifiConnected();
			boolean isOnline = NetworkUtil.isAvailable();
			if (audio.audioService != null)
			{
				// Only when the audio service holds this same playlist can an item count as the
				// current track.
				boolean playlistIsPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				// If another playlist is playing, the current-track branches below are skipped
				// whatever isSameTrack returns.
				AudioItem currentTrack = playlistIsPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
				int count = audio.playlist.size();
				int i = 0;
				for (; i < count; i++)
				{
					// A cancel ends the scan at the next item, and edits already made are kept.
					if (isCancelled())
					{
						break;
					}

					AudioItem item = audio.playlist.getItem(i);
					if (item != null)
					{
						String key = item.getKey();
						boolean isCurrentTrack = AudioItem.isSameTrack(item, currentTrack);
						if (audio.cacheService.hasItem(key))
						{
							CacheItem cached = audio.cacheService.getItem(key);
							if (cached.isCached())
							{
								// A cached item keeps its flag only online while its file exists;
								// otherwise the flag is cleared.
								if (isOnline && Audio34448.isCached(audio, key))
								{
									// keep using
								}
								else
								{
									audio.cacheService.setItemFlag(key, false);
									anyUpdated = true;
								}
							}

							DownloadStatus status = cached.getStatus();
							// On Wi-Fi, queued downloadable items start downloading unless
							// their policy disables it. This does not set anyUpdated.
							if (isWifiConnected && status == DownloadStatus.QUEUED)
							{
								if (item.isDownloadable() && !item.getDownloadPolicy().isDisabled())
								{
									audio.cacheService.download(item.getKey(), false, false);
								}
							}
							else if (status == DownloadStatus.PLAYING || status == DownloadStatus.STREAMING)
							{
								// A stale PLAYING or STREAMING mark becomes STOPPED unless the
								// item is the current track of the playing playlist.
								if (!playlistIsPlaying || !isCurrentTrack)
								{
									audio.cacheService.setItemStatus(key, DownloadStatus.STOPPED);
									anyUpdated = true;
								}
							}
						}

						// The current track takes the player's live state. If the service is
						// neither playing nor paused, no status is written.
						if (playlistIsPlaying && isCurrentTrack)
						{
							if (audio.audioService.isPlaying())
							{
								if (audio.audioService.isStreaming())
								{
									audio.cacheService.setItemStatus(key, DownloadStatus.STREAMING);
									anyUpdated = true;
								}
								else
								{
									audio.cacheService.setItemStatus(key, DownloadStatus.PLAYING);
									anyUpdated = true;
								}
							}
							else if (audio.audioService.isPaused())
							{
								audio.cacheService.setItemStatus(key, DownloadStatus.PAUSED);
								anyUpdated = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a bound audio service, only the cached flag is checked.
				int count = audio.playlist.size();
				int i = 0;
				for (; i < count; i++)
				{
					if (isCancelled())
					{
						break;
					}

					AudioItem item = audio.playlist.getItem(i);
					if (item != null)
					{
						String key = item.getKey();
						if (audio.cacheService.hasItem(key))
						{
							CacheItem cached = audio.cacheService.getItem(key);
							if (cached.isCached())
							{
								if (isOnline && Audio34448.isCached(audio, key))
								{
									// keep using
								}
								else
								{
									audio.cacheService.setItemFlag(key, false);
									anyUpdated = true;
								}
							}
						}
					}
				}
			}
		}

		return new Boolean(anyUpdated);
	}

	protected final void onPostExecute(Object result)
	{
		// Skipped when cancelled or when the pass made no changes.
		if (!isCancelled() && ((Boolean)result).booleanValue())
		{
			// A null adapter simply means no refresh.
			BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	protected final void onCancelled()
	{
	}

	Audio34448 audio;
}
