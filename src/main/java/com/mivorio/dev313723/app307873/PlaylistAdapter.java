package com.mivorio.dev313723.app307873;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title and description of each track, and a status: the player
 * state on the current track of the playlist the service plays, otherwise the download status
 * when the screen has a bound AudioCacheService. The screen's current track is highlighted.
 */
final class PlaylistAdapter extends BaseAdapter {
   private final Activity activity;
   private final int rowLayout;
   private Playlist playlist;

   PlaylistAdapter(Activity activity, Playlist playlist, int rowLayout) {
      this.activity = activity;
      this.playlist = playlist;
      this.rowLayout = rowLayout;
   }

   void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      notifyDataSetChanged();
   }

   @Override
   public int getCount() {
      return playlist == null ? 0 : playlist.size();
   }

   @Override
   public AudioItem getItem(int position) {
      return playlist == null ? null : playlist.getItem(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View row, ViewGroup parent) {
      if (row == null) {
         row = activity.getLayoutInflater().inflate(rowLayout, parent, false);
      }
      AudioItem item = getItem(position);
      boolean isAudio34448 = activity instanceof Audio34448;
      AudioService service = isAudio34448 ? ((Audio34448) activity).audioService : ((Audio34450) activity).audioService;
      AudioCacheService cache = isAudio34448 ? ((Audio34448) activity).cacheService : ((Audio34450) activity).audioCacheService;
      String status = "";
      DownloadStatus cached = cache == null ? DownloadStatus.NONE : cache.getStatus(item.getUri());
      // the cache's record of a player state (PLAYING, STREAMING, PAUSED) may be stale: the player's own shows below
      if (cached != DownloadStatus.NONE && cached != DownloadStatus.PLAYING && cached != DownloadStatus.STREAMING
            && cached != DownloadStatus.PAUSED) {
         status = cached.name();
      }
      Playlist playing = service == null ? null : service.getPlaylist();
      if (playing != null && playing.isSamePlaylist(playlist) && playing.isCurrentIndex(position)
            && service.getState() != PlayerState.Stopped) {
         status = service.getState().name();
      }
      ((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
      ((TextView) row.findViewById(R.id.description)).setText(item.getDescription());
      ((TextView) row.findViewById(R.id.status)).setText(status);
      row.setBackgroundColor(playlist.isCurrentIndex(position) ? 0x4033B5E5 : Color.TRANSPARENT);
      return row;
   }
}
