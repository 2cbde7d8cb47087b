/*
 * Robolectric tests for the track info dialog, setting a row as ringtone, notification or alarm
 * sound, sharing and the About dialog, all chosen from the screens' menus. Background loads are
 * held back: the AsyncTask executor only queues each task. fetch() runs the queue and then idles
 * the main looper, so a test can inspect or cancel the progress dialog before the load runs. Every
 * asset file descriptor maps to the single data source "asset", so retriever tags for an asset are
 * registered under that name. Dialog contents are compared as their visible TextView texts joined
 * by " | ".
 */
package com.mivorio.dev313723.app307873;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 6: track info, ringtones, sharing and About, run from the screens' menus. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {
   /**
    * The expected stream text is built with the platform's line separator between its lines.
    */
   private static final String NL = System.getProperty("line.separator");

   /** The fetches of the loaders, run when a test says so. */
   private final List<Runnable> fetches = new ArrayList<Runnable>();

   @Before
   public void setUp() {
      Start.reset();
      // Each paused-looper AsyncTask is stored rather than run, until fetch() runs it.
      ShadowPausedAsyncTask.overrideExecutor(new Executor() {
         @Override
         public void execute(Runnable command) {
            fetches.add(command);
         }
      });
      // every asset file descriptor is one data source, "asset"
      DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
         @Override
         public String toString(java.io.FileDescriptor fd, long offset) {
            return "asset";
         }
      });
   }

   /** Runs the pending fetches and the main looper. */
   private void fetch() {
      // Runs the queued tasks in order, and the loop rechecks the list, so a task queued while
      // another runs also runs. Idling then delivers the results posted to the main thread, such
      // as closing the progress dialog and showing the info.
      while (!fetches.isEmpty()) {
         fetches.remove(0).run();
      }
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Selects the context item of a group on a row, as a long press and a tap would. */
   private static void contextItem(Activity screen, int row, int group) {
      android.widget.ListView list = ((android.app.ListActivity) screen).getListView();
      ContextMenuBuilder menu = new ContextMenuBuilder(screen);
      // Builds the menu as a long press on the row would. The result is not asserted, and the
      // looper is idled afterwards so the dialogs, toasts and started services the item posts are
      // in place.
      screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, row, row));
      for (int i = 0; i < menu.size(); i++) {
         if (menu.getItem(i).getGroupId() == group) {
            screen.onContextItemSelected(menu.getItem(i));
            shadowOf(Looper.getMainLooper()).idle();
            return;
         }
      }
      throw new AssertionError("no item of group " + group);
   }

   /** The options menu as the action bar builds it. */
   private static MenuBuilder optionsMenu(Activity screen) {
      MenuBuilder menu = new MenuBuilder(screen);
      // Creating and then preparing the panel gives the items the action bar shows after the
      // screen's prepare step.
      screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
      screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
      return menu;
   }

   /** The texts of the shown TextViews under a view, joined by " | ". */
   private static String shown(View view) {
      // A hidden view and everything under it give "", and empty parts are skipped, so a hidden
      // heading leaves no stray " | ". Visible "Artist" and "The Bells" under one group give
      // "Artist | The Bells".
      if (view.getVisibility() != View.VISIBLE) {
         return "";
      }
      if (view instanceof TextView) {
         return ((TextView) view).getText().toString();
      }
      StringBuilder out = new StringBuilder();
      // A view that is neither a TextView nor a group gives an empty string.
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         String child = shown(((ViewGroup) view).getChildAt(i));
         if (child.length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(child);
         }
      }
      return out.toString();
   }

   private static String dialogText(Dialog dialog) {
      assertTrue(dialog.isShowing());
      // Fails first if the dialog is not showing, then reads the texts under the dialog's scroll
      // view.
      return shown(dialog.findViewById(R.id.scrollview));
   }

   @Test
   public void assetTrackInfoShowsItsTagsAndSurvivesRotation() {
      // Tags for the asset row: artist and year, but no album.
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
            MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
      ActivityController<Audio34448> controller = Start.launch(Audio34448.class);
      // Group 6 is track info; the progress dialog stays up until fetch() runs the load.
      contextItem(controller.get(), 0, 6);
      Dialog progress = ShadowDialog.getLatestDialog();
      assertTrue(progress.isShowing());
      fetch();
      // Robolectric's removeDialog forgets the dialog without dismissing it
      assertNull(shadowOf(controller.get()).getDialogById(3));
      Dialog info = ShadowDialog.getLatestDialog();
      // no album tag: its heading hides
      String expected = "Morning Chime | Artist | The Bells | Year | 2014 | Description | A short high tone.";
      assertEquals(expected, dialogText(info));
      // the platform re-shows a managed dialog after a rotation; Robolectric leaves that to the test
      controller.recreate();
      Start.runServices();
      // After the recreate, showing dialog 2 gives the same text without another fetch.
      controller.get().showDialog(2);
      info = ShadowDialog.getLatestDialog();
      assertEquals(expected, dialogText(info));
      // Cancelling the dialog clears showingTrackInfo. A new request then fetches again, and
      // closing with the positive button clears the flag the same way.
      info.cancel();
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(info.isShowing());
      assertFalse(controller.get().showingTrackInfo);
      assertEquals(expected, trackInfo(controller.get(), 0));
      assertTrue(controller.get().showingTrackInfo);
      info = ShadowDialog.getLatestDialog();
      ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(info.isShowing());
      assertFalse(controller.get().showingTrackInfo);
   }

   @Test
   public void remoteAndStreamTrackInfo() throws Exception {
      String remote = "http://localhost:8080/episode1.ogg";
      // Keyed by the uri together with an empty header map; the key must match how the retriever
      // is given the uri.
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
      HttpServer server = Start.serve();
      try {
         Audio34448 screen = Start.launch(Audio34448.class).get();
         assertEquals("Episode One | Album | Samples | Description | "
               + "The first sample episode, downloaded from the server.", trackInfo(screen, 2));
         // Row 3 is a stream, so its info adds a Stream section built from the server's status
         // page. The song appears under the title, with one line each for status, listeners with
         // the unique count, peak, maximum and bitrate.
         assertEquals("Sample Radio" + NL + NL + "Sample Song | Stream | Status: online" + NL
               + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL + "Maximum listeners: 100" + NL
               + "Bitrate: 128 kbps | Description | A live sample stream.", trackInfo(screen, 3));
         // With the status page answering 503 the loader gives the empty status, and the Stream
         // section is left out.
         Start.answers.put("/7.html", new Object[] {503, "text/plain", new byte[0]});
         assertEquals("Sample Radio | Description | A live sample stream.", trackInfo(screen, 3));
      } finally {
         Start.stop(server);
      }
   }

   /** Track info on a row: the texts of dialog 2 once the fetch is done. */
   private String trackInfo(Audio34448 screen, int row) {
      // Robolectric prepares only a new dialog, where the platform prepares each showing
      screen.removeDialog(2);
      contextItem(screen, row, 6);
      fetch();
      return dialogText(ShadowDialog.getLatestDialog());
   }

   @Test
   public void cancellingTheFetchShowsNoInfo() {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      contextItem(screen, 1, 6);
      LoadTask task = screen.loadTask;
      Dialog progress = ShadowDialog.getLatestDialog();
      // Cancelling the progress dialog before the load runs cancels the task. The fetch run after
      // that shows no info, and the progress dialog stays the latest dialog.
      progress.cancel();
      shadowOf(Looper.getMainLooper()).idle();
      fetch();
      assertTrue(task.isCancelled());
      assertNull(screen.loadTask);
      assertFalse(screen.showingTrackInfo);
      assertEquals(progress, ShadowDialog.getLatestDialog());
   }

   @Test
   public void setAsRingtoneNotificationAndAlarm() throws Exception {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      // Setting a sound needs mounted external storage; ringtoneRefusals covers the unmounted
      // case.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      ShadowContentResolver resolver = shadowOf(screen.getApplication().getContentResolver());
      byte[] chime = readAll(screen.getAssets().open("Audio34448/chime.ogg"));
      // Indexed by menu group 1 to 3; index 0 is unused.
      int[] types = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
      String[] flags = {null, MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
      for (int group = 1; group <= 3; group++) {
         // the shadow numbers the inserted rows 1, 2, 3
         Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, group);
         ByteArrayOutputStream file = new ByteArrayOutputStream();
         // Bytes written to the new media row's uri are captured, so the test can compare them
         // with the asset.
         resolver.registerOutputStream(uri, file);
         contextItem(screen, 0, group);
         Start.runServices();
         assertArrayEquals(chime, file.toByteArray());
         // One insert per group, in order, with the title and the flag of that sound type.
         ContentValues values = resolver.getInsertStatements().get(group - 1).getContentValues();
         assertEquals("Morning Chime", values.getAsString(MediaStore.MediaColumns.TITLE));
         assertTrue(values.getAsBoolean(flags[group]));
         assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(screen, types[group]));
         List<Intent> sent = shadowOf(screen.getApplication()).getBroadcastIntents();
         // The newest broadcast is the service's RINGTONE_SET answer carrying the sound type.
         Intent answer = sent.get(sent.size() - 1);
         assertEquals(SetRingtoneService.RINGTONE_SET, answer.getAction());
         assertEquals(types[group], answer.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
      }
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Reads until end of stream, where read returns -1.
      for (int n; (n = in.read(buffer)) > 0; ) {
         out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
   }

   @Test
   public void ringtoneRefusals() {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // A live stream cannot be made a sound; the toast names the sound type, here the alarm.
      contextItem(screen, 3, 3);
      assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
      // With no phone the ringtone item is refused and no service starts, while the notification
      // item still starts SetRingtoneService.
      shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      contextItem(screen, 0, 1);
      assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
      contextItem(screen, 0, 2);
      assertEquals(SetRingtoneService.class.getName(),
            shadowOf(screen.getApplication()).getNextStartedService().getComponent().getClassName());
      // With storage unmounted the notification item is refused too, and nothing starts.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
      contextItem(screen, 0, 2);
      assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
            screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
   }

   @Test
   public void shareARow() {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      contextItem(screen, 0, 4);
      // Sharing a file row sends its title; a stream row adds its uri.
      assertShared("Listening to Morning Chime", shadowOf(screen).getNextStartedActivity());
      contextItem(screen, 3, 4);
      assertShared("Listening to Sample Radio http://localhost:8080/stream", shadowOf(screen).getNextStartedActivity());
   }

   private static void assertShared(String text, Intent intent) {
      assertEquals(Intent.ACTION_SEND, intent.getAction());
      assertEquals("text/plain", intent.getType());
      assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void shareProviderCarriesTheNowPlayingText() throws Exception {
      String stream = "http://localhost:8080/stream";
      // Gives the stream 60 s of media info so the player can prepare and play it.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
      // no server: the feed screen has no playlist, and shares the app title
      Audio34450 feed = Start.launch(Audio34450.class).get();
      assertEquals("Listening to Audio Player", providerText(feed));
      // nothing played: no current track, the app title too
      Audio34448 screen = Start.launch(Audio34448.class).get();
      assertEquals("Listening to Audio Player", providerText(screen));
      screen.getListView().performItemClick(null, 3, 3);
      Start.runServices();
      // One second of idling lets the prepared stream start playing before the share text is read.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertTrue(screen.audioService.isPlaying());
      String text = "Listening to Sample Radio " + stream;
      assertEquals(text, providerText(screen));
      MenuBuilder menu = optionsMenu(screen);
      // The share item of the options menu sends the same text the provider holds.
      screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.share));
      assertShared(text, shadowOf(screen).getNextStartedActivity());
   }

   /** The text of the intent the action bar's share provider offers. */
   private static String providerText(Context context) throws Exception {
      // Reaches the action bar library's chooser model by reflection, as its methods are not
      // public. get() returns the model for the share history file, and its intent is the one the
      // share provider offers.
      Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
      Method get = model.getDeclaredMethod("get", Context.class, String.class);
      Method intent = model.getDeclaredMethod("getIntent");
      get.setAccessible(true);
      intent.setAccessible(true);
      return ((Intent) intent.invoke(get.invoke(null, context, "share_history.xml"))).getStringExtra(Intent.EXTRA_TEXT);
   }

   @Test
   public void aboutShowsTheAppAndBuild() {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(screen).findItem(R.id.about));
      Dialog about = ShadowDialog.getLatestDialog();
      assertTrue(about.isShowing());
      assertEquals("About Audio Player", shadowOf((AlertDialog) about).getTitle().toString());
      assertTrue(shown((View) about.findViewById(R.id.app_version).getParent()).startsWith("Version 4.0.9 | "
            + "Developed by Sample Developer | Build 4.0.9/299 | Copyright © 2014 | This app was made with "));
      // Tapping the logo starts a VIEW intent for the link listener's URL.
      about.findViewById(R.id.mivorio_logo).performClick();
      Intent link = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, link.getAction());
      assertEquals(MivorioLinkListener.URL, link.getDataString());
   }

   @Test
   public void feedScreenTrackInfoRingtoneAndShare() throws Exception {
      String episode = "http://localhost:8080/episode1.ogg";
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(episode, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Host");
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      HttpServer server = Start.serve();
      try {
         ActivityController<Audio34450> controller = Start.launch(Audio34450.class);
         Audio34450 screen = controller.get();
         // Row 0 of the feed is the remote episode; its info comes through the local server with
         // the artist tag registered above.
         contextItem(screen, 0, 6);
         fetch();
         assertEquals("Episode One | Artist | Sample Host | Description | "
               + "The first sample episode: a short low tone.", dialogText(ShadowDialog.getLatestDialog()));
         // Removed so the next request builds and prepares the info dialog anew, as trackInfo
         // does.
         screen.removeDialog(2);
         // a rotation while the asset's info is fetched: the new screen has no playlist yet
         contextItem(screen, 2, 6);
         controller.recreate();
         screen = controller.get();
         // The progress dialog is shown again on the new screen. The held load then runs, and its
         // info, with the asset's album tag, appears there.
         screen.showDialog(3);
         Start.runServices();
         fetch();
         assertEquals("Welcome Tone | Album | Tones | Description | A short welcome tone.",
               dialogText(ShadowDialog.getLatestDialog()));
         // the episode is fetched from the server and becomes the alarm
         ByteArrayOutputStream file = new ByteArrayOutputStream();
         Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
         shadowOf(screen.getApplication().getContentResolver()).registerOutputStream(uri, file);
         // Group 3 sets the alarm sound: the episode's bytes come from the server and are written
         // to the first inserted media row.
         contextItem(screen, 0, 3);
         Start.runServices();
         assertArrayEquals(readAll(new FileInputStream("stubs/server/episode1.ogg")), file.toByteArray());
         assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
         // the feed names the album of its episodes
         contextItem(screen, 1, 4);
         assertShared("Listening to Episode Two (Sample Podcast)", shadowOf(screen).getNextStartedActivity());
      } finally {
         Start.stop(server);
      }
   }
}
