/*
 * Receives fetched metadata for item and shows it. It removes dialog 3, clears infoTask and
 * infoItem, fills the trackInfo fields and only then calls showDialog(2), so the dialog opens
 * after every field is set.
 */
package com.mivorio.dev313723.app307873;

final class MetadataCallback implements MetadataListener {
    final Audio34450 audio;
    final AudioItem item;

    MetadataCallback(Audio34450 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year left blank.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.infoItem = null;
        audio.showDialog(2);
    }
}
