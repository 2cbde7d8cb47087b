package com.mivorio.dev313723.app307873;

import android.media.MediaMetadataRetriever;

/** Artist, album and year tags of an audio file; a tag the file lacks is null. */
final class TrackMetadata {
   private final String artist;
   private final String album;
   private final String year;

   /** Reads the tags of the source the retriever was given. */
   TrackMetadata(MediaMetadataRetriever retriever) {
      artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
   }

   String getArtist() {
      return artist;
   }

   String getAlbum() {
      return album;
   }

   String getYear() {
      return year;
   }
}
