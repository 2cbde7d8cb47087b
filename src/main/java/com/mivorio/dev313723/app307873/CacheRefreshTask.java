package com.mivorio.dev313723.app307873;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cached-item flags with the network state and with the service's current playback.
 * Returns whether anything changed, so the list is refreshed only when needed.
 */
final class CacheRefreshTask extends AsyncTask {

    Audio34449 audio;

    @Override 
    protected final Object doInBackground(Object[] params) {
        
        boolean changed = false;
        
        if (audio.playlist != null && audio.audioCacheService != null) {
            final boolean wifiConnected = NetworkUtils.isWifiConnected();
            final boolean onMetered = NetworkUtils.isMetered(); 
            
            // Without a playback service, only the download flags are reconciled. No playback
            // state is written.
            if (audio.audioService != null) {
                // When the service plays another playlist, every PLAYING or STREAMING entry is set
                // to STOPPED, and no entry is given a playing state.
                boolean playingPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                AudioItem playItem = playingPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                // For each item in the playlist
                for (int x = 0, count = audio.playlist.size(); x < count && !isCancelled(); x++) {
                    AudioItem item = audio.playlist.getItem(x);
                    if (item != null) {
                        String itemId = item.getId();
                        boolean isPlayItem = item.matches(playItem);
                        if (audio.audioCacheService.contains(itemId)) {
                            CacheItem cacheItem = audio.audioCacheService.get(itemId);
                            // A download continues only on Wi-Fi for a pinned item. Otherwise its
                            // downloading flag is cleared.
                            if (cacheItem.isDownloading() && (!wifiConnected || !Audio34449.isPinned(audio, itemId))) {
                                audio.audioCacheService.setDownloading(itemId, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // On a metered network, queued cacheable items whose options forbid
                            // metered use are taken off the queue.
                            if (onMetered && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getCacheOptions().allowsMetered()) {
                                    audio.audioCacheService.setQueued(item.getId(), false, false);
                                }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                if (!playingPlaylist || !isPlayItem) {
                                    audio.audioCacheService.setState(itemId, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // This step does not depend on the cache lookup above. Playing maps to
                        // STREAMING or PLAYING, paused maps to PAUSED, and any other state leaves
                        // the entry as it is.
                        if (playingPlaylist && isPlayItem) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setState(itemId, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setState(itemId, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setState(itemId, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // For each item in the playlist
                for (int x = 0, count = audio.playlist.size(); x < count && !isCancelled(); x++) {
                    AudioItem item = audio.playlist.getItem(x);
                    if (item != null) {
                        String itemId = item.getId();
                        if (audio.audioCacheService.contains(itemId)) {
                            CacheItem cacheItem = audio.audioCacheService.get(itemId);
                            if (cacheItem.isDownloading() && (!wifiConnected || !Audio34449.isPinned(audio, itemId))) {
                                audio.audioCacheService.setDownloading(itemId, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        
        return new Boolean(changed);
    }
    
    @Override 
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        Boolean b = (Boolean) result;
        // A cancelled task or an unchanged result leaves the adapter alone. Unboxing b is safe
        // because doInBackground never returns null.
        if (!isCancelled() && b) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }    
}
