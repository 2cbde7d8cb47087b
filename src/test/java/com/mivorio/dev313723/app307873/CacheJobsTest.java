/*
 * Robolectric tests that drive the download cache from the screens' context menus and from start
 * intents sent to AudioCacheService, against a local HTTP server opened for each test. Each test
 * starts from Start.reset() and records every data source the shadow media player is given. It
 * then checks cache statuses, files on disk, the cache's broadcasts and the text of list rows.
 * Started services do their work when a test calls Start.runServices(), and downloads finishing on
 * another thread are waited for by idling the main looper in a bounded loop.
 */
package com.mivorio.dev313723.app307873;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** Issue 5: the download cache, run from the screens' context menus and AudioCacheService's intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
   /**
    * The episode uri the tests download. Row 2 of Audio34448 and row 0 of Audio34450 point at it,
    * and the cache keys status, file path and progress by this string.
    */
   private static final String EPISODE = "http://localhost:8080/episode1.ogg";
   /**
    * Prefix of the cache's broadcast actions; sent() appends a suffix such as "DOWNLOADED" or
    * "STATUS_CHANGE" and matches the whole action.
    */
   private static final String B = "com.mivorio.dev313723.app307873.AudioCache.broadcast.";
   /**
    * Group ids of the screens' context menu items; select() picks an item by comparing its group
    * id with one of these.
    */
   private static final int DOWNLOAD = 12, DOWNLOAD_AND_PLAY = 11, CANCEL = 13, RESET = 18, DELETE = 19;

   /**
    * Every data source the media player is asked to open, in order. Tests clear it before an
    * action so that only the plays of that action are checked.
    */
   private final List<DataSource> played = new ArrayList<DataSource>();
   private Application app;
   private HttpServer server;

   @Before
   public void setUp() throws IOException {
      Start.reset();
      app = RuntimeEnvironment.getApplication();
      // Every source gets a 5000 ms duration and no preparation delay, so any file or uri prepares
      // at once and the player can reach Playing.
      ShadowMediaPlayer.setMediaInfoProvider(source -> {
         played.add(source);
         return new ShadowMediaPlayer.MediaInfo(5000, 0);
      });
      // The server is opened in each setUp and stopped in tearDown, so a handler one test adds
      // does not reach the next.
      server = Start.serve();
   }

   @After
   public void tearDown() {
      Start.stop(server);
   }

   /**
    * Start.services keeps this instance under the cache's class. After a test clears that map the
    * next screen launch puts a new instance there, so call this again rather than holding the old
    * one.
    */
   private static AudioCacheService cache() {
      return (AudioCacheService) Start.services.get(AudioCacheService.class);
   }

   /** Opens the row's context menu and selects the item of the given group. */
   private static void select(Activity screen, int row, int group) {
      ListView list = ((ListActivity) screen).getListView();
      ContextMenuBuilder menu = new ContextMenuBuilder(screen);
      // The row's position is passed as both position and id, as a long press on that row reports
      // it, so the screen builds the items it offers for that row.
      screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, row, row));
      for (int i = 0; i < menu.size(); i++) {
         if (menu.getItem(i).getGroupId() == group) {
            // The screen must report the item as handled; a group the row does not offer ends the
            // test at fail below.
            assertTrue(screen.onContextItemSelected(menu.getItem(i)));
            return;
         }
      }
      fail("no context item " + group);
   }

   private static String row(Activity screen, int row) {
      ListView list = ((ListActivity) screen).getListView();
      // A new view is built from the adapter, so it reflects the cache and player state at this
      // moment; tests look at the status word the text ends with.
      return Start.texts(list.getAdapter().getView(row, null, list));
   }

   private List<Intent> sent(String broadcast) {
      List<Intent> out = new ArrayList<Intent>();
      // The application shadow records broadcasts in send order, so the last match is the newest.
      for (Intent i : shadowOf(app).getBroadcastIntents()) {
         if ((B + broadcast).equals(i.getAction())) {
            out.add(i);
         }
      }
      return out;
   }

   private Intent last(String broadcast) {
      List<Intent> all = sent(broadcast);
      // Null when nothing was sent, which lets assertNotNull and await check that a broadcast
      // happened at all.
      return all.isEmpty() ? null : all.get(all.size() - 1);
   }

   /** The STATUS_CHANGE statuses of a uri, repeats dropped. */
   private List<String> statuses(String uri) {
      List<String> out = new ArrayList<String>();
      for (Intent i : sent("STATUS_CHANGE")) {
         String status = i.getStringExtra(AudioCacheService.AUDIO_CACHE_STATUS_EXTRA);
         if (uri.equals(i.getStringExtra(AudioCacheService.AUDIO_CACHE_FILE_EXTRA))
               && (out.isEmpty() || !out.get(out.size() - 1).equals(status))) {
            out.add(status);
         }
      }
      return out;
   }

   /** Counts the downloads FileDownloader ends (DOWNLOADED, CANCELLED or ERROR). */
   private AtomicInteger countDownloaderResults() {
      final AtomicInteger count = new AtomicInteger();
      IntentFilter filter = new IntentFilter();
      for (String result : new String[] {"DOWNLOADED", "CANCELLED", "ERROR"}) {
         filter.addAction("com.mivorio.dev313723.app307873.FileDownloader.broadcast." + result);
      }
      // A filter matches only broadcasts whose categories it all lists, so the default category is
      // added for broadcasts that carry it.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      app.registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // Each end of a download adds one, whatever its result; cancelStopsTheRunningDownload
            // waits for two.
            count.incrementAndGet();
         }
      }, filter, Context.RECEIVER_NOT_EXPORTED);
      return count;
   }

   /** Idles the main looper until the condition holds, for at most 5 s. */
   private static void await(Callable<Boolean> condition) throws Exception {
      // 250 rounds of 20 ms give the 5 s limit. Each round sleeps so the download thread can
      // progress, then idles the main looper so the broadcasts and callbacks it posted arrive
      // before the next check.
      for (int i = 0; i < 250 && !condition.call(); i++) {
         Thread.sleep(20);
         shadowOf(Looper.getMainLooper()).idle();
      }
      // The condition is checked once more after the loop, so one still false after 5 s fails the
      // test.
      assertTrue(condition.call());
   }

   private static File cachedFile() {
      return new File(cache().getFilePath(EPISODE));
   }

   private static void assertNoFile(File file) {
      assertFalse(file + " exists", file.exists());
      // The partial file, the cached path with ".part" appended, must be gone as well as the
      // finished one.
      assertFalse(new File(file + ".part").exists());
   }

   private void stop(AudioService player) {
      // Stops playback with the action the player names, then runs the services so the stop takes
      // effect before the next step.
      app.startService(new Intent(player.getStopAction(), null, app, AudioService.class));
      Start.runServices();
   }

   /** Downloads the row through context item 12 and returns the cached file. */
   private static File download(Activity screen, int row) {
      select(screen, row, DOWNLOAD);
      Start.runServices();
      // Fails here if the download did not complete during runServices, so callers get a file that
      // exists.
      assertTrue(cache().isCached(EPISODE));
      return cachedFile();
   }

   @Test
   public void downloadFillsTheCacheAndTheRowShowsIt() throws Exception {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      select(screen, 2, DOWNLOAD);
      // The request is queued at once, before any service has run.
      assertEquals(DownloadStatus.QUEUED, cache().getStatus(EPISODE));
      Start.runServices();
      assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EPISODE));
      File file = cachedFile();
      // The cached bytes must equal the file the local server sends for the episode.
      assertArrayEquals(Files.readAllBytes(new File("stubs/server/episode1.ogg").toPath()),
            Files.readAllBytes(file.toPath()));
      assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(AudioCacheService.AUDIO_CACHE_TO_PATH_EXTRA));
      assertTrue(row(screen, 2), row(screen, 2).endsWith("DOWNLOADED"));

      // Downloading a cached track again answers ALREADY_IN_CACHE and does not fetch it, so
      // DOWNLOADED stays at one.
      select(screen, 2, DOWNLOAD);
      Start.runServices();
      Intent already = last("ALREADY_IN_CACHE");
      assertNotNull(already);
      assertEquals(EPISODE, already.getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI_EXTRA));
      assertEquals(1, sent("DOWNLOADED").size());
   }

   @Test
   public void downloadAndPlayPlaysTheCachedFile() throws Exception {
      Audio34450 screen = Start.launch(Audio34450.class).get();
      assertEquals(EPISODE, ((AudioItem) screen.getListAdapter().getItem(0)).getUri());
      select(screen, 0, DOWNLOAD_AND_PLAY);
      // After the download the player opens the cached file's path, not the remote uri, as the
      // played list shows.
      Start.runServices();
      AudioService player = (AudioService) Start.services.get(AudioService.class);
      assertTrue(cache().isCached(EPISODE));
      assertEquals(PlayerState.Playing, player.getState());
      assertEquals(EPISODE, player.getCurrentItem().getUri());
      assertTrue(played.contains(DataSource.toDataSource(cachedFile().getPath())));

      // already cached: it plays again from the file
      stop(player);
      played.clear();
      select(screen, 0, DOWNLOAD_AND_PLAY);
      Start.runServices();
      assertNotNull(last("ALREADY_IN_CACHE"));
      assertEquals(PlayerState.Playing, player.getState());
      // Exactly one play, from the file, shows the second request did not fetch the uri again.
      assertEquals(Arrays.asList(DataSource.toDataSource(cachedFile().getPath())), played);
   }

   @Test
   public void htmlAnswerOr404EndsInErrorWithoutFile() throws Exception {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      // A 200 answer with an HTML content type is refused. The error message names the content
      // type, and neither the file nor a partial file stays behind.
      Start.answers.put("/episode1.ogg", new Object[] {200, "text/html; charset=utf-8", "<html>login</html>".getBytes()});
      select(screen, 2, DOWNLOAD);
      Start.runServices();
      assertEquals(DownloadStatus.ERROR, cache().getStatus(EPISODE));
      assertNoFile(cachedFile());
      assertTrue(last("ERROR").getStringExtra(AudioCacheService.AUDIO_CACHE_ERROR_MESSAGE_EXTRA).contains("text/html"));

      // For a 404 answer the message names the status code and the track is not flagged as cached.
      Start.answers.put("/episode1.ogg", new Object[] {404, "text/plain", "gone".getBytes()});
      select(screen, 2, DOWNLOAD);
      Start.runServices();
      assertEquals(DownloadStatus.ERROR, cache().getStatus(EPISODE));
      assertFalse(cache().isCached(EPISODE));
      assertNoFile(cachedFile());
      Intent error = last("ERROR");
      assertEquals(EPISODE, error.getStringExtra(AudioCacheService.AUDIO_CACHE_FILE_EXTRA));
      assertTrue(error.getStringExtra(AudioCacheService.AUDIO_CACHE_ERROR_MESSAGE_EXTRA).contains("404"));
      assertTrue(row(screen, 2), row(screen, 2).endsWith("ERROR"));
   }

   @Test
   public void cancelStopsTheRunningDownload() throws Exception {
      final CountDownLatch release = new CountDownLatch(1);
      // the episode trickles in until the test releases it
      server.createContext("/episode1.ogg", exchange -> {
         exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
         exchange.sendResponseHeaders(200, 0);
         OutputStream out = exchange.getResponseBody();
         try {
            while (!release.await(20, TimeUnit.MILLISECONDS)) {
               out.write(new byte[256]);
               out.flush();
            }
         } catch (IOException | InterruptedException e) {
            // the client hung up
         }
         exchange.close();
      });
      try {
         Audio34448 screen = Start.launch(Audio34448.class).get();
         AtomicInteger results = countDownloaderResults();
         select(screen, 2, DOWNLOAD);
         // a second request for the track waits behind the first
         select(screen, 2, DOWNLOAD_AND_PLAY);
         shadowOf(Looper.getMainLooper()).idle();
         // The test takes the started intents itself and builds one FileDownloader for them
         // instead of calling Start.runServices. That way the later cancel reaches the same
         // running instance; start ids 1 and 2 follow the order of the requests.
         Intent request = shadowOf(app).getNextStartedService();
         FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
         downloader.onStartCommand(request, 0, 1);
         downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
         // Both waits make the cancel arrive while bytes are being written to the partial file,
         // not before the download starts.
         await(() -> cache().getStatus(EPISODE) == DownloadStatus.DOWNLOADING);
         await(() -> new File(cachedFile() + ".part").length() > 0);

         select(screen, 2, CANCEL);
         Intent cancel = shadowOf(app).getNextStartedService();
         assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
         // the system hands the cancel to the running downloader
         downloader.onStartCommand(cancel, 0, 3);
         // Lets the server handler finish so the connection closes.
         release.countDown();
         // Two results are counted: the running download and the request waiting behind it.
         // Neither ends as DOWNLOADED, and the partial file is removed.
         await(() -> results.get() == 2);
         assertEquals(DownloadStatus.CANCELLED, cache().getStatus(EPISODE));
         assertNoFile(cachedFile());
         assertFalse(cache().isCached(EPISODE));
         assertTrue(sent("DOWNLOADED").isEmpty());
      } finally {
         // Releases the latch again if an assertion failed, so the server handler does not keep
         // writing after the test.
         release.countDown();
      }
   }

   @Test
   public void deleteUnflagsTheTrack() throws Exception {
      Audio34450 screen = Start.launch(Audio34450.class).get();
      File file = download(screen, 0);
      select(screen, 0, DELETE);
      // A DELETED broadcast reports the deletion later, so the test waits for it; afterwards the
      // track is unflagged and its status is READY.
      await(() -> last("DELETED") != null);
      assertEquals(EPISODE, last("DELETED").getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI_EXTRA));
      assertFalse(file.exists());
      assertFalse(cache().isCached(EPISODE));
      assertEquals(DownloadStatus.READY, cache().getStatus(EPISODE));
      assertTrue(row(screen, 0), row(screen, 0).endsWith("READY"));

      // a file already gone: unflagged at once
      file = download(screen, 0);
      // The file is removed without the cache knowing, and DELETE then unflags the track at once,
      // with no wait.
      assertTrue(file.delete());
      select(screen, 0, DELETE);
      assertFalse(cache().isCached(EPISODE));
      assertEquals(DownloadStatus.READY, cache().getStatus(EPISODE));
   }

   @Test
   public void resetProgressZeroesTheRowsListeningProgress() throws Exception {
      Audio34450 screen = Start.launch(Audio34450.class).get();
      // 90000 ms of listening progress must read 0 after the RESET item.
      cache().setItemProgress(EPISODE, 90000);
      select(screen, 0, RESET);
      assertEquals(0, cache().getItem(EPISODE).progress);
   }

   @Test
   public void cacheSurvivesTheServiceAndScreensKeepTheirOwnFiles() throws Exception {
      ActivityController<Audio34448> first = Start.launch(Audio34448.class);
      File file = download(first.get(), 2);
      // Plays row 0 so that the player service exists alongside the cache.
      first.get().getListView().performItemClick(null, 0, 0);
      Start.runServices();
      AudioService player = (AudioService) Start.services.get(AudioService.class);
      stop(player);
      first.pause().stop();
      Start.runServices();
      // playback has ended and no screen is bound: the system ends the player, which unbinds the cache
      assertTrue(shadowOf(player).isStoppedBySelf());
      // The test calls onDestroy on both services itself. Afterwards the cache's data file, named
      // after the screen, must exist.
      player.onDestroy();
      cache().onDestroy();
      Start.runServices();
      assertTrue(app.getFileStreamPath("Audio34448_cache.dat").exists());

      // a new service loads it back when the screen binds again, and the row plays the file
      Start.services.clear();
      first = Start.launch(Audio34448.class);
      assertTrue(cache().isCached(EPISODE));
      assertEquals(file.getPath(), cachedFile().getPath());
      played.clear();
      first.get().getListView().performItemClick(null, 2, 2);
      Start.runServices();
      assertEquals(Arrays.asList(DataSource.toDataSource(file.getPath())), played);
      // Progress set here must come back when this screen's file is loaded again below.
      cache().setItemProgress(EPISODE, 1234);
      first.pause().stop();

      // switching screens saves the first file before loading the other
      shadowOf(app).clearBroadcastIntents();
      ActivityController<Audio34450> second = Start.launch(Audio34450.class);
      assertEquals("Audio34448_cache.dat", last("SAVED").getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA));
      assertEquals("Audio34450_cache.dat", last("LOADED").getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA));
      // SAVED comes before LOADED in the recorded order, so the first screen's data is written
      // before the second screen's file replaces it in the cache.
      assertTrue(shadowOf(app).getBroadcastIntents().indexOf(last("SAVED"))
            < shadowOf(app).getBroadcastIntents().indexOf(last("LOADED")));
      assertFalse(cache().isCached(EPISODE));
      second.pause().stop();

      // Starting the first screen again reloads its own file, with the flag and the 1234 ms
      // progress.
      first.start();
      Start.runServices();
      assertTrue(cache().isCached(EPISODE));
      assertEquals(1234, cache().getItem(EPISODE).progress);
   }

   @Test
   public void theStatusSyncRunsOnTheScreensLoadedCacheAfterARestart() throws Exception {
      String episode2 = "http://localhost:8080/episode2.ogg";
      ActivityController<Audio34450> controller = Start.launch(Audio34450.class);
      // Leaves a stale state to be saved: a flag for a file that no longer exists, a PLAYING
      // status no player holds, and a queued second episode.
      File gone = download(controller.get(), 0);
      assertTrue(gone.delete());
      cache().setItemStatus(EPISODE, DownloadStatus.PLAYING);
      cache().setItemStatus(episode2, DownloadStatus.QUEUED);
      controller.pause().stop();
      cache().onDestroy();
      Start.runServices();

      Start.services.clear();
      ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A connected Wi-Fi network, so the queued download may start after the restart.
      shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
      Start.launch(Audio34450.class);
      // the leftover queued download starts on Wi-Fi; the flag of the missing file and the stale PLAYING go
      await(() -> {
         // Services run inside the condition because the sync starts the download while the test
         // waits.
         Start.runServices();
         return cache().isCached(episode2);
      });
      assertFalse(cache().isCached(EPISODE));
      // The missing file loses its flag, and its stale PLAYING status becomes STOPPED.
      assertEquals(DownloadStatus.STOPPED, cache().getStatus(EPISODE));
   }

   @Test
   public void rowsShowNoPlayerStateThePlayerDoesNotHold() throws Exception {
      ActivityController<Audio34448> controller = Start.launch(Audio34448.class);
      Audio34448 screen = controller.get();
      String first = screen.playlist.getItemUri(0);
      screen.getListView().performItemClick(null, 0, 0);
      Start.runServices();
      // shown again, the screen syncs on connect: the cache records the first row PLAYING
      controller.pause().stop().restart().start().resume();
      Start.runServices();
      // The cache's record follows the player: PLAYING after the sync, then PAUSED after the pause
      // button.
      await(() -> cache().getStatus(first) == DownloadStatus.PLAYING);
      screen.findViewById(R.id.pause).performClick();
      Start.runServices();
      await(() -> cache().getStatus(first) == DownloadStatus.PAUSED);
      screen.getListView().performItemClick(null, 1, 1);
      Start.runServices();
      // The newly played row shows the player's own state, while row 0 no longer shows the PAUSED
      // the cache recorded for it.
      assertTrue(row(screen, 1), row(screen, 1).endsWith("Playing"));
      assertFalse(row(screen, 0), showsPlayerState(screen, 0));
      stop(screen.audioService);
      // After the stop none of the four rows shows any player state.
      for (int i = 0; i < 4; i++) {
         assertFalse(row(screen, i), showsPlayerState(screen, i));
      }
   }

   /** Whether a row shows a player state: the player's own or the cache's record of one. */
   private static boolean showsPlayerState(Activity screen, int row) {
      // Upper-case words are cache statuses and capitalised ones the player's. The pattern checks
      // only the end of the row text, so a row ending in PAUSED matches while one merely
      // containing the word elsewhere does not.
      return row(screen, row).matches(".*(PLAYING|STREAMING|PAUSED|Playing|Paused)$");
   }

   @Test
   public void downloadAndDeleteIntentsWorkWithNoScreen() throws Exception {
      // No screen is launched; the cache service gets its download and delete actions only as
      // start intents carrying the uri extra.
      Start.bindable(AudioCacheService.class);
      app.startService(new Intent(AudioCacheService.AUDIO_CACHE_DOWNLOAD_ACTION, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.AUDIO_CACHE_FROM_URI_EXTRA, EPISODE));
      Start.runServices();
      assertTrue(cache().isCached(EPISODE));
      File file = cachedFile();
      assertTrue(file.exists());

      app.startService(new Intent(AudioCacheService.AUDIO_CACHE_DELETE_ACTION, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.AUDIO_CACHE_FROM_URI_EXTRA, EPISODE));
      Start.runServices();
      // The deletion is reported later by a broadcast, as with the context menu.
      await(() -> last("DELETED") != null);
      assertFalse(file.exists());
      assertFalse(cache().isCached(EPISODE));
   }

   @Test
   public void noNetworkQueuesNothing() throws Exception {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
      // With no active network nothing is started, the status stays NONE and a direct download
      // call returns false.
      shadowOf(connectivity).setActiveNetworkInfo(null);
      select(screen, 2, DOWNLOAD);
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(shadowOf(app).getNextStartedService());
      assertEquals(DownloadStatus.NONE, cache().getStatus(EPISODE));
      assertFalse(cache().download(EPISODE, false, false));
   }
}
