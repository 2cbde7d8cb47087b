/*
 * Handles the result of a metadata lookup for one item. It closes dialog 3 and forgets the
 * finished task. It copies the item's title and description and the metadata's artist, album and
 * year into the activity, then opens dialog 2.
 */
package com.mivorio.dev313723.app307873;

final class ItemInfoCallback implements MetadataListener {

    final Audio34450 activity;
    final AudioItem item;

    ItemInfoCallback(Audio34450 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // On null metadata, artist, album and year become empty strings rather than null, and the
        // dialog still opens.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.infoItem = null;
        this.activity.showDialog(2);
    }
}
