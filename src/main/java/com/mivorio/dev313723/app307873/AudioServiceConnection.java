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
		audio.updateSeekBarWhenReady();
		Audio34448.resetSeekState();
		PlayerState state = audio.audioService.getState();
		// A paused player restores the paused UI before the playlist is checked.
		if (state == PlayerState.Paused)
		{
			Audio34448.restorePausedState(audio);
		}

		if (audio.playlist != null && audio.audioService != null)
		{
			Playlist playlist = audio.audioService.getPlaylist();
			if (playlist == null || playlist.size() == 0)
			{
				// the service has no tracks yet, so hand it this screen's playlist
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setListOffset(Audio34448.getListPosition());
			}
			else if (audio.playlist.differsFrom(playlist))
			{
				audio.playlist = playlist;
				audio.audioService.refresh();
				audio.audioService.setListOffset(Audio34448.getListPosition());
				Audio34448.getListPosition();
				PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			Audio34448.getListPosition();
		}

		Audio34448.finishServiceSetup(audio);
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
