package com.mivorio.dev313723.app307873;

/**
 * Shows the track-info dialog with only the item's title and description. The artist, album, year
 * and stream fields are cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio34449 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio34449 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio34449.clearPending(audio);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio34449.populateDetails(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
