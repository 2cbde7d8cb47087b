/*
 * Turns the playback service's broadcasts into updates of the Audio34450 screen. State changes
 * drive the play and pause buttons, the blinking time indicator, the seek bar and the title.
 * Position broadcasts move the seek bar and the time, now-playing text sets the title, and error
 * broadcasts show their message. Every broadcast is dropped unless the service holds the screen's
 * own playlist (isPlayingPlaylist), so a service playing another list leaves this screen
 * untouched. After each state change the cache status sync runs and the list redraws its rows.
 */
package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio34450$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose views and service reference each broadcast updates; set once in the
	 * constructor.
	 */
	final Audio34450 activity;

	public Audio34450$AudioServiceReceiver(Audio34450 act) {
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev313723.app307873.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.STATE");
				intent.getIntExtra("com.mivorio.dev313723.app307873.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException when the STATE extra names no
				// PlayerState constant, and NullPointerException when the extra is missing.
				PlayerState state = PlayerState.valueOf(stateStr);
				switch (state) {
					// A new track is starting: show the service's title and reset the bar and time
					// to zero before any position arrives.
					case Preparing: {
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.indicator != null && activity.timeCurrent != null) {
							activity.indicator.stopBlinking();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					}

					// Paused is the only state that starts the indicator blinking; every other
					// handled state stops it.
					case Paused: {
						activity.updatePlayPauseButtons(false);
						if (activity.indicator != null) {
							activity.indicator.startBlinking();
						}
						break;
					}

					case Playing: {
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.indicator != null && activity.timeCurrent != null) {
							activity.indicator.stopBlinking();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Stopped: {
						// onStop clears the seekBar field, so it is looked up again before being
						// reset.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.indicator != null && activity.timeCurrent != null) {
							activity.indicator.stopBlinking();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it is not already the no-track text, so
						// Stopped keeps that placeholder.
						if (activity.statusText != null
								&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}
				activity.updateCacheStatus();
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev313723.app307873.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing SEEK_POSITION extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev313723.app307873.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev313723.app307873.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; while the service is stopped, a real title
				// becomes empty unless the no-track text is already showing.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
					text = "";
				}
				activity.setTrackTitle(text);
				// Rebuild the menu so the share provider carries the new text.
				activity.supportInvalidateOptionsMenu();
			} else if (!"com.mivorio.dev313723.app307873.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev313723.app307873.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev313723.app307873.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
