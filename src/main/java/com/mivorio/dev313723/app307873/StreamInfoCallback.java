/*
 * Handles stream metadata for one item. It closes dialog 3 and forgets the finished task, then
 * builds the title and a multi-line status block from the metadata. It blanks artist, album and
 * year and opens dialog 2 with the scroll offset reset.
 */
package com.mivorio.dev313723.app307873;

final class StreamInfoCallback implements StreamMetadataListener {

    final Audio34450 activity;
    final AudioItem item;

    StreamInfoCallback(Audio34450 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata metadata) {
        activity.removeDialog(3);
        activity.infoTask = null;
        // Null and the instance returned by StreamMetadata.empty() both mean no data; the check
        // compares references with that instance.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            // getStreamName() must not be null. With a song, "Radio" and "Tune" give "Radio", a
            // blank line, then "Tune".
            if (metadata.getStreamName().length() > 0) {
                activity.trackInfoTitle = (item.getTitle()
                        + separator + separator + metadata.getStreamName());
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Builds five lines, each filled in from a string resource. The first reads online
            // when getServerStatus() is non-zero and offline when it is 0. The others give current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            activity.trackInfoShoutcast = (((metadata
                    .getServerStatus() != 0) ? activity
                    .getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                    + separator
                    + activity.getString(
                    R.string.metadata_current_listeners,
                    new Object[] {
                    Integer.valueOf(metadata
                    .getCurrentListeners()),
                    Integer.valueOf(metadata
                    .getUniqueListeners())})
                    + separator
                    + activity.getString(R.string.metadata_peak_listeners,
                    new Object[] {Integer.valueOf(metadata.getPeakListeners())})
                    + separator
                    + activity.getString(R.string.metadata_max_listeners,
                    new Object[] {
                    Integer.valueOf(metadata.getMaxListeners())})
                    + separator
                    + activity.getString(R.string.metadata_bitrate,
                    new Object[] {Integer.valueOf(metadata.getBitrate())}));
        } else {
            // Without data the title is just the item's title and the stream block is empty.
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoItem = null;
        activity.showDialog(2);
    }
}
