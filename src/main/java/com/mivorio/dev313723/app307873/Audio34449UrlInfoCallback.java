/*
 * Receives stream metadata for one item and fills the track-info fields of an Audio34450 screen,
 * then shows dialog 2 in place of dialog 3. With usable metadata, the stream name is added to the
 * title and a multi-line status block is built. Otherwise only the title and description are kept.
 * Unlike the Audio34448 variant, it clears infoTask, infoItem and the scroll offset directly.
 */
package com.mivorio.dev313723.app307873;

final class Audio34449UrlInfoCallback implements StreamMetadataListener
{
	Audio34449UrlInfoCallback(Audio34450 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void onStreamMetadata(StreamMetadata metadata)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		// A null result and the shared empty instance, compared by identity, both fall back to
		// title only.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String nl = System.getProperty("line.separator");
			// An empty stream name leaves the title alone; otherwise the name follows the title
			// after a blank line.
			if (metadata.getStreamName().length() > 0)
			{
				audio.trackInfoTitle = item.getTitle() + nl + nl + metadata.getStreamName();
			}
			else
			{
				audio.trackInfoTitle = item.getTitle();
			}

			// Any nonzero server status counts as online.
			String usefulStatus = metadata.getServerStatus() != 0 ? audio.getString(R.string.metadata_status_online): audio.getString(R.string.metadata_status_offline);
			// Five lines joined by the platform separator: status, current and unique listeners,
			// peak, maximum, and bitrate.
			audio.trackInfoShoutcast = usefulStatus + nl +
					audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + nl +
					audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + nl +
					audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + nl +
					audio.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		else
		{
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// infoItem is cleared only after every field is filled, just before the dialog opens.
		audio.infoItem = null;
		audio.showDialog(2);
	}

	private final Audio34450 audio;
	private final AudioItem item;
}
