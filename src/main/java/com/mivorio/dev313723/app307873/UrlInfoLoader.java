/*
 * Reads a live stream's status in the background and hands the result to the listener given at
 * construction. The page URL keeps the stream's protocol, host and port and replaces the path with
 * /7.html. The whole body is read, decoded as UTF-8, stripped of tags and parsed, and any failure
 * gives StreamMetadata.empty().
 */
package com.mivorio.dev313723.app307873;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status from its server's /7.html page; execute(String streamUri). */
final class UrlInfoLoader extends LoadTask<String, StreamMetadata> {
   private final StreamMetadataListener listener;

   UrlInfoLoader(StreamMetadataListener listener) {
      this.listener = listener;
   }

   @Override
   protected StreamMetadata doInBackground(String... uris) {
      try {
         URL stream = new URL(uris[0]);
         URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
         HttpURLConnection connection = (HttpURLConnection) page.openConnection();
         // SHOUTcast v1 servers answer a non-browser agent with the stream instead of the page.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
               body.write(buffer, 0, n);
            }
            in.close();
            // Stripping tags turns "<html><body>12,1,40,100,9,128,Song</body></html>" into
            // "12,1,40,100,9,128,Song", the form parse() takes.
            return StreamMetadata.parse(body.toString("UTF-8").replaceAll("<[^>]*>", ""));
         } finally {
            connection.disconnect();
         }
      } catch (Exception e) {
         // This covers a malformed uri, a failed connection, an error status (getInputStream
         // throws on it) and a body parse() rejects.
         return StreamMetadata.empty();
      }
   }

   @Override
   protected void onPostExecute(StreamMetadata metadata) {
      listener.onStreamMetadata(metadata);
   }
}
