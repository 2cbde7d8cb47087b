package com.mivorio.dev313723.app307873;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist item as the default ringtone, notification sound or alarm. The item's audio
 * (an asset under the playlist folder, or a remote file fetched over HTTP) is copied to the shared
 * Ringtones/, Notifications/ or Alarms/ folder, registered with MediaStore and made the default
 * of its type (which needs the WRITE_SETTINGS grant; without it the answer is ERROR). Answers with RINGTONE_SET, or ERROR with ERROR_MESSAGE; both carry RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
   static final String AUDIO_ITEM = "com.mivorio.dev313723.app307873.SetRingtoneService.AUDIO_ITEM";
   static final String AUDIO_FOLDER = "com.mivorio.dev313723.app307873.SetRingtoneService.AUDIO_FOLDER";
   /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
   static final String RINGTONE_TYPE = "com.mivorio.dev313723.app307873.SetRingtoneService.RINGTONE_TYPE";
   static final String RINGTONE_SET = "com.mivorio.dev313723.app307873.SetRingtoneService.RINGTONE_SET";
   static final String ERROR = "com.mivorio.dev313723.app307873.SetRingtoneService.ERROR";
   static final String ERROR_MESSAGE = "com.mivorio.dev313723.app307873.extra.ERROR_MESSAGE";

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
      String folder = intent.getStringExtra(AUDIO_FOLDER);
      int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      Intent result = new Intent(RINGTONE_SET);
      try {
         if (item == null || item.getTrackType().isLive()) {
            throw new IllegalArgumentException("Not a file: " + (item == null ? null : item.getUri()));
         }
         String uri = item.getUri();
         String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
               : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
         String name = Uri.parse(uri).getLastPathSegment();
         InputStream in = !item.isAsset() ? new URL(uri).openStream()
               : getAssets().open(folder == null || folder.length() == 0 ? uri : folder + "/" + uri);
         ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
         values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
         values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
         values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
         values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
         values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
         // Since Android 10 MediaStore places the file itself (in <external>/<folderName>/name);
         // before, the file is written first and registered by its path.
         boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
         if (scoped) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
         } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(folderName), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
         }
         Uri ringtone = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
         if (ringtone == null) {
            throw new IllegalStateException("MediaStore refused " + name);
         }
         if (scoped) {
            copy(in, getContentResolver().openOutputStream(ringtone));
         }
         RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
      } catch (Exception e) {
         // I/O, storage and settings-permission (SecurityException) failures alike.
         result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
      }
      result.putExtra(RINGTONE_TYPE, type);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.setPackage(getPackageName());
      sendBroadcast(result);
   }

   /** Copies in to out and closes both. */
   private static void copy(InputStream in, OutputStream out) throws IOException {
      try {
         byte[] buffer = new byte[8192];
         for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
         }
      } finally {
         in.close();
         out.close();
      }
   }
}
