package com.mivorio.dev313723.app307873;

/** Status of a SHOUTcast server, as its /7.html page reports it. */
final class StreamMetadata {
   private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

   // currentlisteners, streamstatus, peaklisteners, maxlisteners, uniquelisteners, bitrate
   private final int[] values;
   private final String streamName;

   private StreamMetadata(int[] values, String streamName) {
      this.values = values;
      this.streamName = streamName;
   }

   /** The shared instance that stands for "no status"; callers compare against it by identity. */
   static StreamMetadata empty() {
      return EMPTY;
   }

   /**
    * Parses the SHOUTcast v1 line "currentlisteners,streamstatus,peaklisteners,maxlisteners,
    * uniquelisteners,bitrate,songtitle"; the song title may itself hold commas.
    *
    * @throws RuntimeException if the line does not have that form
    */
   static StreamMetadata parse(String line) {
      String[] fields = line.split(",", 7);
      int[] values = new int[6];
      for (int i = 0; i < values.length; i++) {
         values[i] = Integer.parseInt(fields[i].trim());
      }
      return new StreamMetadata(values, fields[6].trim());
   }

   int getCurrentListeners() {
      return values[0];
   }

   /** 1 when the server is sending the stream, 0 when not. */
   int getServerStatus() {
      return values[1];
   }

   int getPeakListeners() {
      return values[2];
   }

   int getMaxListeners() {
      return values[3];
   }

   int getUniqueListeners() {
      return values[4];
   }

   int getBitrate() {
      return values[5];
   }

   /** The title now playing; never null, empty when unknown. */
   String getStreamName() {
      return streamName;
   }
}
