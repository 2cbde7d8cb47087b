/*
 * Reads the tags of one asset file in the background and hands the listener given at construction
 * a TrackMetadata, or null when the retriever rejects the file.
 */
package com.mivorio.dev313723.app307873;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file; execute(AssetFileDescriptor), which is closed afterwards. */
final class AssetInfoLoader extends LoadTask<AssetFileDescriptor, TrackMetadata> {
   private final MetadataListener listener;

   AssetInfoLoader(MetadataListener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
      AssetFileDescriptor afd = files[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // An asset descriptor can share its underlying file with other data, so the retriever
         // reads only the span from the start offset for the given length.
         retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         return new TrackMetadata(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         // Release comes before close; an IOException from close is ignored, so the value returned
         // above still stands.
         try {
            retriever.release();
            afd.close();
         } catch (IOException e) {
         }
      }
   }

   @Override
   protected void onPostExecute(TrackMetadata metadata) {
      listener.onMetadataReceived(metadata);
   }
}
