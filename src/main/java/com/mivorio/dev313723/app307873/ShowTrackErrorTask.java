/*
 * Runnable that shows dialog 2 using only the item's title and description. It removes dialog 3
 * first, clears the load task and item, and blanks artist, album, year and stream status.
 */
package com.mivorio.dev313723.app307873;

final class ShowTrackErrorTask implements Runnable
{
	ShowTrackErrorTask(Audio34448 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void run()
	{
		audio.removeDialog(3);
		Audio34448.clearLoadTask(audio);
		Audio34448.clearTrackInfoItem(audio);
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		Audio34448.resetTrackInfoScrollY(audio);
		// Set before showDialog; DialogCancelListener and OkClickListener reset it.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio34448 audio;
	private final AudioItem item;
}
