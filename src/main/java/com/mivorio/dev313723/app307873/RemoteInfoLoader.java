/*
 * Reads the tags of a remote audio file in the background with MediaMetadataRetriever. It hands
 * the result to the listener on the main thread, or null when the file could not be read.
 */
package com.mivorio.dev313723.app307873;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file over HTTP; execute(String uri). */
final class RemoteInfoLoader extends LoadTask<String, TrackMetadata> {
   private final MetadataListener listener;

   RemoteInfoLoader(MetadataListener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackMetadata doInBackground(String... uris) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // Only the first uri is read. With none, the index error is caught below and the result
         // is null.
         retriever.setDataSource(uris[0], new HashMap<String, String>());
         return new TrackMetadata(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         try {
            // The retriever is released on every path, whether or not reading succeeded.
            retriever.release();
         } catch (IOException e) {
         }
      }
   }

   @Override
   protected void onPostExecute(TrackMetadata metadata) {
      listener.onMetadataReceived(metadata);
   }
}
