/*
 * Takes the metadata looked up for one item and turns it into the activity's track-info fields. It
 * then closes dialog 3, forgets the finished task and item, and opens dialog 2 with the scroll
 * offset reset.
 */
package com.mivorio.dev313723.app307873;

final class AlternateItemInfoCallback implements MetadataListener {
	final Audio34450 activity;
	final AudioItem item;

	AlternateItemInfoCallback(final Audio34450 activity, final AudioItem item) {
		super();

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.infoItem = null;
		activity.showDialog(2);
	}

}
