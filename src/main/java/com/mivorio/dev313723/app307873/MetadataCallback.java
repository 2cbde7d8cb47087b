package com.mivorio.dev313723.app307873;

/**
 * Fills the track-info fields from fetched metadata and then shows dialog 2, after dismissing
 * dialog 3.
 */
final class MetadataCallback implements MetadataListener {
    final Audio34449 audio;
    final AudioItem item;

    MetadataCallback(Audio34449 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio34449.clearPending(audio);
        // Title and description always come from the item, never from the metadata.
        audio.trackInfoTitle = item.getTitle();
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
        Audio34449.populateDetails(audio);
        audio.showingTrackInfo = true;
        audio.resetTrackInfo();
        audio.showDialog(2);
    }
}
