/*
 * Runs off the UI thread to bring the cache service's per-item flags and download statuses in line
 * with the network state and the audio service's playback, then refreshes the list back on the UI
 * thread if anything changed. doInBackground walks the playlist of the Audio34448 in the audio
 * field, and onPostExecute reads the Boolean it returns. The constructor leaves audio null, so it
 * must be assigned before execute.
 */
package com.mivorio.dev313723.app307873;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio34447BackgroundTask extends AsyncTask
{
	Audio34447BackgroundTask()
	{
	}

	protected final Object doInBackground(Object[] params)
	{
		// Set to true whenever a flag or status is written, except when a queued download is
		// started, so onPostExecute knows whether to redraw.
		boolean anyUpdated = false;
		// Without a playlist or a bound cache service there is nothing to reconcile, and false is
		// returned.
		if (audio.playlist != null && audio.cacheService != null)
		{
			// Network state is sampled once before the loop, so every item in one pass is judged
			// against the same snapshot.
			boolean isWifiConnected = NetworkUtil.isWifiConnected();
			boolean isMobileConnected = NetworkUtil.isMobileConnected();
			if (audio.audioService != null)
			{
				// True only when the audio service holds this screen's playlist; it gates both the
				// current-track lookup and the status writes below.
				boolean playlistIsPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				// When another playlist is playing, the current-track branches below never run,
				// whatever isSameTrack returns.
				AudioItem currentTrack = playlistIsPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
				int count = audio.playlist.size();
				int i = 0;
				for (; i < count; i++)
				{
					// Checked on each item so a cancel stops the scan early; writes already made
					// stay in place.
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
								// A cached item keeps its flag only while Wi-Fi is up and
								// Audio34448.isCached confirms the key; otherwise the flag is
								// cleared.
								if (isWifiConnected && Audio34448.isCached(audio, key))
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
							// On a mobile connection, a queued item starts downloading if it is
							// downloadable and its policy is not disabled; anyUpdated stays
							// unchanged.
							if (isMobileConnected && status == DownloadStatus.QUEUED)
							{
								if (item.isDownloadable() && !item.getDownloadPolicy().isDisabled())
								{
									audio.cacheService.download(item.getKey(), false, false);
								}
							}
							else if (status == DownloadStatus.PLAYING || status == DownloadStatus.STREAMING)
							{
								// A PLAYING or STREAMING mark on any item other than the current
								// track of the playing playlist is reset to STOPPED.
								if (!playlistIsPlaying || !isCurrentTrack)
								{
									audio.cacheService.setItemStatus(key, DownloadStatus.STOPPED);
									anyUpdated = true;
								}
							}
						}

						// The current track then takes the player's live state. A paused service
						// gives PAUSED, and a service that is neither playing nor paused leaves
						// the status as it was.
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
				// Without a bound audio service, only the cached flags are checked; statuses and
				// downloads are left alone.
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
								if (isWifiConnected && Audio34448.isCached(audio, key))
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
		// A cancelled task, or a pass with no changes, skips the redraw.
		if (!isCancelled() && ((Boolean)result).booleanValue())
		{
			// getListAdapter may return null, in which case no refresh happens.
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

	/**
	 * Owning screen. The constructor does not set it, but doInBackground and onPostExecute both
	 * read it.
	 */
	Audio34448 audio;
}
