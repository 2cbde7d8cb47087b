/*
 * Reconciles the cache service's per-item records with the screen's playlist on a background
 * thread. For each playlist item that has a cache record, it clears the cached flag when the entry
 * should not be kept. When the player is bound it also starts queued downloads on Wi-Fi and
 * rewrites the PLAYING, STREAMING, PAUSED and STOPPED statuses to match the player. It returns
 * whether any record changed, and onPostExecute then refreshes the list adapter on the UI thread.
 */
package com.mivorio.dev313723.app307873;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

 final class CacheRefreshTask extends AsyncTask  {

    /**
     * Must be set before execute(), because doInBackground and onPostExecute read it without a
     * null check.
     */
    Audio34450 activity;

    CacheRefreshTask() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Set whenever a flag or status is written; starting a download does not set it.
        boolean changed = false;

        if ((this.activity.playlist != null)
                && (this.activity.audioCacheService != null)) {
            // Network state is read once per run, so every item in a pass sees the same values.
            boolean online = NetworkUtil.isAvailable();
            boolean wifi = NetworkUtil.isWifiConnected();
            int i;
            int count;
            String name;

            if (this.activity.audioService != null) {
                boolean isPlaylist = this.activity.playlist
                        .isSamePlaylist(this.activity.audioService.getPlaylist());
                // When the service plays a different playlist, AudioItem.empty() is used so that no
                // entry here matches as current.
                AudioItem item = (isPlaylist) ? this.activity.audioService
                        .getCurrentItem() : AudioItem.empty();

                count = this.activity.playlist.size();
                // The loop checks isCancelled() for each item, so a cancel stops it between items.
                for (i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem thisOne = this.activity.playlist.getItem(i);
                    if (thisOne == null) {
                        continue;
                    }
                    name = thisOne.getKey();
                    boolean isCurrent = AudioItem.isSameTrack(thisOne, item);

                    if (this.activity.audioCacheService.hasItem(name)) {
                        CacheItem cached = this.activity.audioCacheService
                                .getItem(name);

                        // A stale entry is only kept while online and in use.
                        if (cached.isCached()
                                && !(online && this.activity.isCached(name))) {
                            // For example, when offline every record flagged cached is cleared;
                            // when online, a record is cleared only if activity.isCached(name) is
                            // false.
                            this.activity.audioCacheService.setItemFlag(
                                    name, false);
                            changed = true;
                        }

                        DownloadStatus status = cached.getStatus();
                        // A queued item starts downloading only on Wi-Fi, and only if it is
                        // downloadable and its download policy is not disabled; otherwise it stays
                        // queued.
                        if (wifi && (status == DownloadStatus.QUEUED)) {
                            if (thisOne.isDownloadable()
                                    && !thisOne.getDownloadPolicy().isDisabled()) {
                                this.activity.audioCacheService.download(
                                        thisOne.getKey(), false, false);
                            }
                        } else if ((status == DownloadStatus.PLAYING)
                                || (status == DownloadStatus.STREAMING)) {
                            // When the service plays another playlist, every PLAYING or STREAMING
                            // record here is set to STOPPED; within the same playlist, only the
                            // non-current ones are.
                            if ((!isPlaylist) || !isCurrent) {
                                // Playing, but stopped or other item selected.
                                this.activity.audioCacheService
                                        .setItemStatus(
                                                name, DownloadStatus.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // This runs even when the current item has no cache record, so its status is
                    // written whether or not hasItem returned true.
                    if (isPlaylist && isCurrent) {
                        // For example, a playing stream gives STREAMING, other playback gives
                        // PLAYING and a paused player gives PAUSED; any other state leaves the
                        // status as it is.
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService
                                    .isStreaming()) {
                                this.activity.audioCacheService
                                        .setItemStatus(
                                                name, DownloadStatus.STREAMING);
                                changed = true;
                            } else {
                                this.activity.audioCacheService
                                        .setItemStatus(
                                                name, DownloadStatus.PLAYING);
                                changed = true;
                            }
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.audioCacheService.setItemStatus(
                                    name, DownloadStatus.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a bound player only the cached-flag check runs, and statuses and
                // downloads are left untouched.
                count = this.activity.playlist.size();
                for (i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem thisOne = this.activity.playlist.getItem(i);
                    if (thisOne == null) {
                        continue;
                    }
                    name = thisOne.getKey();
                    if (this.activity.audioCacheService.hasItem(name)) {
                        CacheItem cached = this.activity.audioCacheService
                                .getItem(name);

                        // A stale entry is only kept while online and in use.
                        if (cached.isCached()
                                && !(online && this.activity.isCached(name))) {
                            this.activity.audioCacheService.setItemFlag(
                                    name, false);
                            changed = true;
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
    protected final void onPostExecute(Object param) {
        Boolean changedObj = (Boolean) param;

        // AsyncTask skips onPostExecute for a cancelled task, and the isCancelled() check here
        // also guards it; the adapter is refreshed only when something changed.
        if (!isCancelled() && changedObj) {
            BaseAdapter adapter = (BaseAdapter) this.activity
                    .getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
