package com.mivorio.dev313723.app307873;

/** Receives the stream status read by UrlInfoLoader. */
interface StreamMetadataListener {
   /** Called on the main thread; metadata is StreamMetadata.empty() when the status could not be read. */
   void onStreamMetadata(StreamMetadata metadata);
}
