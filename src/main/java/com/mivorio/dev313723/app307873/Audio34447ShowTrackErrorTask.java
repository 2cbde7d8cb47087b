/*
 * Runnable that falls back to a track-info dialog built only from the item's title and
 * description. It removes dialog 3, clears the load task and item, blanks the other fields, then
 * shows dialog 2.
 */
package com.mivorio.dev313723.app307873;

final class Audio34447ShowTrackErrorTask implements Runnable
{
	Audio34447ShowTrackErrorTask(Audio34448 audio, AudioItem item)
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
		// Set before showDialog; the cancel and OK listeners reset it when the dialog closes.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio34448 audio;
	private final AudioItem item;
}
