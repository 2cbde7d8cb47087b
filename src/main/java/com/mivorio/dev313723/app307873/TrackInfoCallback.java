/*
 * Fills the track-info fields from received track metadata for one item and replaces dialog 3 with
 * dialog 2. Artist, album and year come from the metadata when present and are blanked when it is
 * null. The stream status block is always blanked.
 */
package com.mivorio.dev313723.app307873;

final class TrackInfoCallback implements MetadataListener
{
	TrackInfoCallback(Audio34448 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void onMetadataReceived(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		Audio34448.clearLoadTask(audio);
		audio.trackInfoTitle = item.getTitle();
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		Audio34448.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		// The item is cleared after the fields and flag are set, just before the dialog opens.
		Audio34448.clearTrackInfoItem(audio);
		audio.showDialog(2);
	}

	private final Audio34448 audio;
	private final AudioItem item;
}
