package com.mivorio.dev313723.app307873;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection
{
	AudioServiceConnection(Audio34448 audio)
	{
		this.audio = audio;
	}

	/**
	 * Stores the bound player service and reconciles this screen's playlist with the one the
	 * service holds.
	 */
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		audio.audioService = (AudioService)((ServiceBinder)service).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		PlayerState state = audio.audioService.getState();
		// A player paused on this screen's playlist restores the paused UI before the playlists are reconciled.
		if (state == PlayerState.Paused && audio.isPlayingPlaylist())
		{
			Audio34448.startTicker(audio);
		}
		else
		{
			// otherwise the label stops blinking
			Audio34448.stopTicker(audio);
		}

		if (audio.playlist != null && audio.audioService != null)
		{
			Playlist playlist = audio.audioService.getPlaylist();
			if (playlist == null || playlist.size() == 0)
			{
				// the service has no tracks yet, so hand it this screen's playlist
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setCurrentIndex(audio.currentIndex());
			}
			else if (audio.playlist.matches(playlist))
			{
				audio.playlist = playlist;
				audio.audioService.refresh();
				audio.audioService.setCurrentIndex(audio.currentIndex());
				audio.currentIndex();
				PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			audio.currentIndex();
		}

		Audio34448.refreshIndicators(audio);
	}

	/**
	 * Only the bound flag is cleared; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected(ComponentName name)
	{
		audio.serviceBound = false;
	}

	private final Audio34448 audio;
}
