package com.mivorio.dev313723.app307873;

/** Receives the tags read by AssetInfoLoader or RemoteInfoLoader. */
interface MetadataListener {
   /** Called on the main thread; metadata is null when the file could not be read. */
   void onMetadataReceived(TrackMetadata metadata);
}
