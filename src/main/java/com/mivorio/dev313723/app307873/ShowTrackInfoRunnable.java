/*
 * Shows the track info dialog for item without fetched metadata. It removes dialog 3, clears
 * infoTask and infoItem, keeps only the title and description, blanks the other fields, resets the
 * scroll to the top and calls showDialog(2).
 */
package com.mivorio.dev313723.app307873;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio34450 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio34450 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.infoItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
