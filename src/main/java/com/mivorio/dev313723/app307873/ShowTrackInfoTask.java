/*
 * Shows an item's info without any looked-up metadata. It closes dialog 3 and clears the pending
 * task and item, then takes title and description from the item. It blanks artist, album, year and
 * stream details, resets the scroll offset and opens dialog 2.
 */
package com.mivorio.dev313723.app307873;

final class ShowTrackInfoTask implements Runnable {

    final Audio34450 activity;
    final AudioItem item;

    ShowTrackInfoTask(Audio34450 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        this.activity.infoItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
