/*
 * Turns stream server metadata into the track info dialog. It removes dialog 3, clears infoTask,
 * builds the title and a multi-line status text from the metadata, blanks artist, album and year,
 * and calls showDialog(2).
 */
package com.mivorio.dev313723.app307873;

final class StreamMetadataCallback implements StreamMetadataListener {
    final Audio34450 audio;
    final AudioItem item;

    StreamMetadataCallback(Audio34450 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata metadata) {
        audio.removeDialog(3);
        audio.infoTask = null;
        // Both null and the StreamMetadata.empty() instance count as no data; the test is by
        // reference, so only that exact object is treated as empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getStreamName().length() > 0) {
                // The stream name follows the item title after two line separators.
                audio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getStreamName();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }
            // Five lines joined by the line separator: online when getServerStatus() is nonzero
            // and offline when it is 0, then current and unique listeners, peak listeners, max
            // listeners and bitrate.
            audio.trackInfoShoutcast = 
                (metadata.getServerStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + newline +
                audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newline +
                audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline +
                audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline +
                audio.getString(R.string.metadata_bitrate, metadata.getBitrate());
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.infoItem = null;
        audio.showDialog(2);
    }
}
