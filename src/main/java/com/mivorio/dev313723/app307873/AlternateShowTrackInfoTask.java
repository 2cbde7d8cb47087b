/*
 * Shows an item's info without any looked-up metadata. It closes dialog 3 and clears the pending
 * task and item, takes title and description from the item, blanks the other fields and opens
 * dialog 2.
 */
package com.mivorio.dev313723.app307873;

final class AlternateShowTrackInfoTask implements Runnable {
	final Audio34450 activity;
	final AudioItem item;

	AlternateShowTrackInfoTask(final Audio34450 activity, final AudioItem item) {
		super();

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.infoItem = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
