/*
 * Robolectric tests of the two list screens, Audio34448 and Audio34450, and of the six playlist
 * manager services numbered 34447 to 34452. Screens are launched through Start.launch, which binds
 * the audio services and runs every service the screen starts. Manager replies are read back as
 * broadcasts whose actions are built from the manager's number. Start.serve puts a local HTTP
 * server behind the default proxy, and Start.answers overrides single paths such as /feed.xml.
 * Each test starts the server before launching Audio34450, because that screen fetches its feed on
 * launch, and stops it in a finally block so the proxy is restored.
 */
package com.mivorio.dev313723.app307873;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 3: the playlist jobs of the two screens and the six playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
   /**
    * Prefix for action names, manager class names and the preference file; for example sent(34450,
    * "PLAYLIST_LOADED") matches the action P +
    * "Audio34450.PlaylistManager.broadcast.PLAYLIST_LOADED".
    */
   private static final String P = "com.mivorio.dev313723.app307873.";
   /**
    * Extra keys carry no manager number, so every manager reads and writes the same keys; only the
    * actions differ from manager to manager.
    */
   private static final String X = P + "PlaylistManager.extra.";
   /**
    * The name the Audio34450 screen's saved copy is looked for under; expandIntent saves to the
    * same name, so saved() reads either one.
    */
   private static final String FILE = "Audio34450_playlist.json";
   /**
    * A one-episode replacement feed; once it answers /feed.xml, an expansion lists Episode Three
    * followed by the local Welcome Tone track.
    */
   private static final String FEED = "<rss version=\"2.0\"><channel><title>Other</title>"
         + "<item><title>Episode Three</title>"
         + "<enclosure url=\"http://localhost:8080/episode3.ogg\" type=\"audio/ogg\"/></item></channel></rss>";

   @Before
   public void setUp() {
      // Start keeps its service instances and answers in static maps, so without this reset an
      // earlier test's AudioService or feed override would carry into this one.
      Start.reset();
      // Every data source, whatever its URL, reports a 1000 ms duration and no preparation delay,
      // so the player can be prepared on any track a test picks.
      ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
         @Override
         public ShadowMediaPlayer.MediaInfo get(DataSource source) {
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
         }
      });
   }

   // ---- helpers

   private static Application app() {
      return RuntimeEnvironment.getApplication();
   }

   /** The broadcasts sent so far of one playlist manager's action, e.g. (34450, "PLAYLIST_LOADED"). */
   private static List<Intent> sent(int manager, String name) {
      List<Intent> out = new ArrayList<Intent>();
      for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
         if ((P + "Audio" + manager + ".PlaylistManager.broadcast." + name).equals(intent.getAction())) {
            out.add(intent);
         }
      }
      return out;
   }

   /**
    * An explicit intent to the class Audio<n>_PlaylistManager; a missing class becomes an
    * unchecked exception, so tests that loop over manager numbers need no try block.
    */
   private static Intent managerIntent(int manager, String action) {
      try {
         return new Intent(P + "Audio" + manager + ".PlaylistManager.action." + action, null, app(),
               Class.forName(P + "Audio" + manager + "_PlaylistManager"));
      } catch (ClassNotFoundException e) {
         throw new IllegalStateException(e);
      }
   }

   /** An EXPAND intent of the Audio34450 arrays that saves to FILE. */
   private static Intent expandIntent(int manager) {
      // The playlist passed is empty and only names the Audio34450 package, class and id; the four
      // resource arrays supply the tracks, so every manager number expands the same three items.
      Playlist empty = new PlaylistBuilder(P + "Audio34450", Audio34450.class.getName()).setName(
            "Audio34450/playlist_307873_313723_34450").build();
      // SAVE_AFTER_EXPANDING makes the manager write the expanded list to FILENAME and broadcast
      // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
      return managerIntent(manager, "EXPAND").putExtra(X + "PLAYLIST", empty)
            .putExtra(X + "FILES_RES_ID", R.array.Audio34450_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio34450_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio34450_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio34450_track_types)
            .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
   }

   /** Runs what an IntentService has queued on its worker, then the main looper. */
   private static void idleWorker(Service service) throws ReflectiveOperationException {
      // IntentService keeps its worker looper in a private field with no accessor, so reflection
      // reads it; idling it runs the queued intents.
      Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
      looper.setAccessible(true);
      shadowOf((Looper) looper.get(service)).idle();
      // The main looper goes second because the worker's broadcasts and callbacks are delivered
      // there; in the other order they would still be pending.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static Playlist playlistOf(Intent broadcast) {
      return broadcast.getParcelableExtra(X + "PLAYLIST");
   }

   /**
    * Joins the items' titles with ", ", e.g. "Episode One, Episode Two, Welcome Tone"; an empty
    * adapter gives "".
    */
   private static String titles(ListAdapter adapter) {
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < adapter.getCount(); i++) {
         out.append(i > 0 ? ", " : "").append(((AudioItem) adapter.getItem(i)).getTitle());
      }
      return out.toString();
   }

   /**
    * Reads FILE from the app's private files directory as UTF-8; throws if the file was never
    * written.
    */
   private static String saved() throws Exception {
      return new String(Files.readAllBytes(app().getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
   }

   /**
    * Services the screen starts while closing run before returning, and the broadcasts are cleared
    * afterwards, so a later sent(...).get(0) sees only what the next launch sends.
    */
   private static void close(ActivityController<?> controller) {
      controller.pause().stop().destroy();
      Start.runServices();
      shadowOf(app()).clearBroadcastIntents();
   }

   /**
    * Builds the options menu as the framework would, creating it and then preparing it, so items
    * reflect the screen's current state, such as the refresh item's action view.
    */
   private static MenuBuilder menu(Activity screen) {
      MenuBuilder menu = new MenuBuilder(screen);
      screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
      screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
      return menu;
   }

   /**
    * Goes through onMenuItemSelected for the options panel, the same route a tap takes; an id
    * missing from the menu passes a null item.
    */
   private static void select(Activity screen, MenuBuilder menu, int id) {
      screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
   }

   /**
    * Services started by the click run before the caller's assertions.
    */
   private static void click(Activity screen, int id) {
      screen.findViewById(id).performClick();
      Start.runServices();
   }

   private static int image(Activity screen, int id) {
      return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
   }

   /**
    * Both screens store their modes in the one preference file named after AudioActivity; a
    * missing key reads as null.
    */
   private static String pref(String key) {
      return app().getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
   }

   /**
    * One tap on the shuffle box, then checks the stored mode, the indicator's drawable and the
    * toast text in turn.
    */
   private static void tapShuffle(Activity screen, String mode, int image, String toast) {
      click(screen, R.id.indicator_shuffle_box);
      assertEquals(mode, pref("PLAYLIST_MODE"));
      assertEquals(image, image(screen, R.id.indicator_shuffle));
      assertEquals(toast, ShadowToast.getTextOfLatestToast());
   }

   /** Taps the repeat indicator three times: off, one, all, off again. */
   private static void cycleRepeat(Activity screen) {
      // Rows are {drawable, message} in tap order; the cycle assumes repeat starts at OFF and
      // leaves it at OFF again, e.g. OFF to ONE_TRACK to ALL_TRACKS to OFF.
      int[][] cycle = {{R.drawable.ic_indicator_repeat_one, R.string.repeating_current_song},
            {R.drawable.ic_indicator_repeat_all, R.string.repeating_all_songs},
            {R.drawable.ic_indicator_repeat_off, R.string.repeat_is_off}};
      String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
      for (int i = 0; i < 3; i++) {
         click(screen, R.id.indicator_repeat_box);
         assertEquals(modes[i], pref("REPEAT_MODE"));
         assertEquals(cycle[i][0], image(screen, R.id.indicator_repeat));
         assertEquals(screen.getString(cycle[i][1]), ShadowToast.getTextOfLatestToast());
      }
   }

   /** The highlighted rows: the screen's current index. */
   private static List<Integer> highlighted(ListActivity screen) {
      // A row counts as highlighted only when its background is a ColorDrawable with a non-zero
      // color, so a transparent background counts as not highlighted; rows are built fresh with no
      // recycled view.
      List<Integer> out = new ArrayList<Integer>();
      ListAdapter adapter = screen.getListAdapter();
      for (int i = 0; i < adapter.getCount(); i++) {
         View row = adapter.getView(i, null, screen.getListView());
         if (row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() != 0) {
            out.add(i);
         }
      }
      return out;
   }

   // ---- jobs

   /** Job 1: the fixed playlist needs no manager: nothing is loaded or saved and there is no refresh. */
   @Test
   public void fixedScreenNeedsNoManager() {
      ActivityController<Audio34448> controller = Start.launch(Audio34448.class);
      // The fixed screen's menu has no refresh item at all.
      assertNull(menu(controller.get()).findItem(R.id.refresh));
      close(controller);
      // Closing the fixed screen leaves no saved copy under its own name.
      assertFalse(app().getFileStreamPath("Audio34448_playlist.json").exists());
   }

   /** Job 2: no saved copy, so the feed is expanded and the expanded copy is saved. */
   @Test
   public void expandableScreenExpandsTheFeedAndSavesIt() throws Exception {
      HttpServer server = Start.serve();
      try {
         Start.launch(Audio34450.class);
         // With no saved copy, the screen's load fails with NOT_FOUND and an expansion follows.
         assertEquals("NOT_FOUND", sent(34450, "PLAYLIST_NOT_LOADED").get(0).getStringExtra(X + "STATUS"));
         // Three items are the two feed episodes plus the local Welcome Tone track; the saved text
         // below holds both kinds.
         assertEquals(3, playlistOf(sent(34450, "PLAYLIST_EXPANDED").get(0)).size());
         assertEquals(FILE, sent(34450, "PLAYLIST_SAVED").get(0).getStringExtra(X + "FILENAME"));
         String saved = saved();
         assertTrue(saved, saved.contains("episode2.ogg") && saved.contains("welcome.ogg"));
      } finally {
         Start.stop(server);
      }
   }

   /** Job 3: a saved copy within the max age is loaded without fetching; an older one is expanded again. */
   @Test
   public void reopeningLoadsTheSavedCopyUntilItIsStale() throws Exception {
      HttpServer server = Start.serve();
      try {
         // The first open and close fetches and saves a fresh copy.
         close(Start.launch(Audio34450.class));
         // The feed now differs, so any fetch on the next launch would show Episode Three in the
         // list.
         Start.answers.put("/feed.xml", new Object[] {200, "text/xml", FEED.getBytes(StandardCharsets.UTF_8)});
         ActivityController<Audio34450> controller = Start.launch(Audio34450.class);
         assertEquals(1, sent(34450, "PLAYLIST_LOADED").size());
         assertTrue(sent(34450, "PLAYLIST_EXPANDED").isEmpty());
         // The old titles prove the reopened screen used the saved copy.
         assertEquals("Episode One, Episode Two, Welcome Tone", titles(controller.get().getListAdapter()));
         close(controller);

         // As written here, the saved file holds a JSON header with a timestamp on the first line
         // and the playlist on the second.
         String[] lines = saved().split("\n");
         // The timestamp is moved back 86,400,000 + 60,000 ms, one day and one minute, which the
         // test expects to be past the max age.
         JSONObject header = new JSONObject(lines[0]).put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
         Files.write(app().getFileStreamPath(FILE).toPath(),
               (header + "\n" + lines[1] + "\n").getBytes(StandardCharsets.UTF_8));
         controller = Start.launch(Audio34450.class);
         // The aged copy is refused as STALE and the new feed is expanded and saved in its place.
         assertEquals("STALE", sent(34450, "PLAYLIST_NOT_LOADED").get(0).getStringExtra(X + "STATUS"));
         assertEquals("Episode Three, Welcome Tone", titles(controller.get().getListAdapter()));
         assertTrue(saved().contains("episode3.ogg"));
      } finally {
         Start.stop(server);
      }
   }

   /** Job 4: refresh shows the spinner until EXPANDED, or until the ERROR of a failing feed. */
   @Test
   public void refreshShowsTheSpinnerUntilExpandedOrFailed() throws Exception {
      HttpServer server = Start.serve();
      try {
         Audio34450 screen = Start.launch(Audio34450.class).get();
         MenuBuilder menu = menu(screen);
         // Before a refresh the refresh item has no action view, so no spinner is shown.
         assertNull(menu.findItem(R.id.refresh).getActionView());
         // The feed is changed before the refresh so the new titles show the refresh took effect.
         Start.answers.put("/feed.xml", new Object[] {200, "text/xml", FEED.getBytes(StandardCharsets.UTF_8)});
         select(screen, menu, R.id.refresh);
         // The spinner appears as soon as the item is selected, before the manager has run.
         assertNotNull(menu.findItem(R.id.refresh).getActionView());
         Start.runServices();
         assertNull(menu.findItem(R.id.refresh).getActionView());
         assertEquals("Episode Three, Welcome Tone", titles(screen.getListAdapter()));

         // A 500 with an empty body; Start's handler then sends no body length.
         Start.answers.put("/feed.xml", new Object[] {500, "text/plain", new byte[0]});
         select(screen, menu, R.id.refresh);
         assertNotNull(menu.findItem(R.id.refresh).getActionView());
         Start.runServices();
         // On ERROR_EXPANDING the spinner goes away and the list keeps the last good titles.
         assertEquals("ERROR_EXPANDING", sent(34450, "ERROR").get(0).getStringExtra(X + "STATUS"));
         assertNull(menu.findItem(R.id.refresh).getActionView());
         assertEquals("Episode Three, Welcome Tone", titles(screen.getListAdapter()));
      } finally {
         Start.stop(server);
      }
   }

   /** Job 4: a refresh that puts a new episode first keeps the playing track current in the new list. */
   @Test
   public void refreshKeepsThePlayingTrackCurrent() throws Exception {
      HttpServer server = Start.serve();
      try {
         Audio34450 screen = Start.launch(Audio34450.class).get();
         // Clicking row 0 plays Episode One through AudioService.
         screen.getListView().performItemClick(null, 0, 0);
         Start.runServices();
         // The stub feed with an Episode Zero item inserted before its first item, so every old
         // episode moves down one place.
         Start.answers.put("/feed.xml", new Object[] {200, "text/xml", new String(Files.readAllBytes(
               new File("stubs/server/feed.xml").toPath()), StandardCharsets.UTF_8).replaceFirst("<item>",
               "<item><title>Episode Zero</title><enclosure url=\"http://localhost:8080/episode0.ogg\"/></item><item>")
               .getBytes(StandardCharsets.UTF_8)});
         select(screen, menu(screen), R.id.refresh);
         Start.runServices();
         Playlist playing = ((AudioService) Start.services.get(AudioService.class)).getPlaylist();
         assertEquals("Episode Zero, Episode One, Episode Two, Welcome Tone", titles(screen.getListAdapter()));
         // Episode One moved from index 0 to 1, and the playing list's current index followed the
         // item rather than staying at 0.
         assertEquals(1, playing.getCurrentIndex());
         assertEquals("Episode One", playing.getCurrentItem().getTitle());
      } finally {
         Start.stop(server);
      }
   }

   /** Job 5: CANCEL while the feed is being fetched ends in CANCELLED_EXPANDING, not EXPANDED. */
   @Test
   public void cancelEndsAnExpansion() throws Exception {
      HttpServer server = Start.serve();
      // fetching signals that the feed request reached the server; release keeps the handler
      // blocked until the finally block, so the expansion is mid-fetch when CANCEL arrives.
      final CountDownLatch fetching = new CountDownLatch(1);
      final CountDownLatch release = new CountDownLatch(1);
      // The JDK server picks the longest matching context, so this handler takes /feed.xml ahead
      // of Start's "/" handler.
      server.createContext("/feed.xml", new HttpHandler() {
         @Override
         public void handle(HttpExchange exchange) {
            fetching.countDown();
            try {
               release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
            }
            // The exchange is closed with no response once released.
            exchange.close();
         }
      });
      try {
         Intent expand = expandIntent(34450);
         // Built directly rather than through startService, so the test sets the start ids and
         // decides when the worker is idled.
         Audio34450_PlaylistManager manager = Robolectric.buildService(Audio34450_PlaylistManager.class, expand)
               .create().get();
         manager.onStartCommand(expand, 0, 1);
         // The EXPAND runs on the manager's worker, so the test waits until the feed request has
         // actually arrived.
         assertTrue(fetching.await(20, TimeUnit.SECONDS));
         // The CANCEL is sent while that request is still blocked in the handler.
         manager.onStartCommand(managerIntent(34450, "CANCEL"), 0, 2);
         idleWorker(manager);
         assertEquals("CANCELLED_EXPANDING", sent(34450, "ERROR").get(0).getStringExtra(X + "STATUS"));
         assertTrue(sent(34450, "PLAYLIST_EXPANDED").isEmpty());
         // No file, because the expansion never reached its save step.
         assertFalse(app().getFileStreamPath(FILE).exists());
      } finally {
         // Released in finally so the handler thread is freed even when an assertion fails.
         release.countDown();
         Start.stop(server);
      }
   }

   /** Job 6: the four managers without a screen answer EXPAND, LOAD and SAVE with their own broadcasts. */
   @Test
   public void otherManagersAnswerExpandLoadAndSave() throws Exception {
      HttpServer server = Start.serve();
      try {
         // The four managers that no screen uses; each gets the same Audio34450 arrays through
         // expandIntent.
         for (int manager : new int[] {34447, 34449, 34451, 34452}) {
            // FILE is deleted and broadcasts cleared on each pass, so the file and the count of
            // two PLAYLIST_SAVED checked below come from this manager alone.
            app().getFileStreamPath(FILE).delete();
            shadowOf(app()).clearBroadcastIntents();
            // Start.runServices builds each IntentService and idles its worker, so the EXPAND is
            // complete once it returns.
            app().startService(expandIntent(manager));
            Start.runServices();
            assertEquals(manager + "", 3, playlistOf(sent(manager, "PLAYLIST_EXPANDED").get(0)).size());
            assertEquals(manager + "", FILE, sent(manager, "PLAYLIST_SAVED").get(0).getStringExtra(X + "FILENAME"));

            app().startService(managerIntent(manager, "LOAD").putExtra(X + "FILENAME", FILE));
            Start.runServices();
            Playlist loaded = playlistOf(sent(manager, "PLAYLIST_LOADED").get(0));
            // Index 1 is Episode Two, so the feed episodes come before the local track.
            assertEquals(manager + "", "Episode Two", loaded.getItem(1).getTitle());

            // The current index is set before SAVE to check that the saved JSON records it.
            loaded.setCurrentIndex(2);
            app().startService(managerIntent(manager, "SAVE").putExtra(X + "FILENAME", "copy.json")
                  .putExtra(X + "PLAYLIST", loaded));
            Start.runServices();
            // Two saves: the one after expanding and this SAVE.
            assertEquals(manager + "", 2, sent(manager, "PLAYLIST_SAVED").size());
            assertTrue(manager + "", new String(Files.readAllBytes(app().getFileStreamPath("copy.json").toPath()),
                  StandardCharsets.UTF_8).contains("\"currentIndex\":2"));
         }
      } finally {
         Start.stop(server);
      }
   }

   /** Jobs 5 and 6: each manager reports a failed feed, a broken saved file and an EXPAND after a CANCEL once. */
   @Test
   public void managersReportFailuresAndCancelsOnce() throws Exception {
      HttpServer server = Start.serve();
      // Every feed request in this test fails with 500.
      Start.answers.put("/feed.xml", new Object[] {500, "text/plain", new byte[0]});
      try {
         // The first line is not JSON, so loading this file must fail with ERROR_LOADING.
         Files.write(app().getFileStreamPath("broken.json").toPath(), "broken\n".getBytes(StandardCharsets.UTF_8));
         // All six managers, including the two used by the screens.
         for (int manager : new int[] {34447, 34448, 34449, 34450, 34451, 34452}) {
            shadowOf(app()).clearBroadcastIntents();
            // Both intents are queued before runServices, which then runs them one by one.
            app().startService(expandIntent(manager));
            app().startService(managerIntent(manager, "LOAD").putExtra(X + "FILENAME", "broken.json"));
            Start.runServices();
            assertEquals(manager + "", "ERROR_EXPANDING", sent(manager, "ERROR").get(0).getStringExtra(X + "STATUS"));
            assertEquals(manager + "", "ERROR_LOADING",
                  sent(manager, "PLAYLIST_NOT_LOADED").get(0).getStringExtra(X + "STATUS"));

            shadowOf(app()).clearBroadcastIntents();
            Service service = Robolectric.buildService(Class.forName(P + "Audio" + manager + "_PlaylistManager")
                  .asSubclass(Service.class)).create().get();
            // CANCEL comes before the EXPAND; exactly one ERROR, CANCELLED_EXPANDING, is expected,
            // so the queued EXPAND must end cancelled without also sending ERROR_EXPANDING for the
            // failing feed.
            service.onStartCommand(managerIntent(manager, "CANCEL"), 0, 1);
            service.onStartCommand(expandIntent(manager), 0, 2);
            idleWorker(service);
            assertEquals(manager + "", 1, sent(manager, "ERROR").size());
            assertEquals(manager + "", "CANCELLED_EXPANDING", sent(manager, "ERROR").get(0).getStringExtra(X + "STATUS"));
         }
      } finally {
         Start.stop(server);
      }
   }

   /** Job 7: shuffle from the indicator (both screens) and the submenu; next/previous follow the play order. */
   @Test
   public void shuffleSetsThePlayOrder() throws Exception {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      int n = screen.playlist.size();
      // A fresh screen has no current row; one Next makes track 0 current, as the stopped-player
      // test traces, so the shuffled order has a starting track.
      click(screen, R.id.next);
      boolean permuted = false;
      // A random order can equal the sequential one, so up to ten attempts are made, stopping at
      // the first order that differs.
      for (int attempt = 0; attempt < 10 && !permuted; attempt++) {
         tapShuffle(screen, "SHUFFLE", R.drawable.ic_indicator_shuffle_on, "Shuffle is on.");
         List<Integer> order = new ArrayList<Integer>();
         // The current index comes first, then n - 1 Nexts visit the rest of the play order.
         order.add(screen.playlist.getCurrentIndex());
         for (int i = 1; i < n; i++) {
            click(screen, R.id.next);
            order.add(screen.playlist.getCurrentIndex());
         }
         // A further Next at the end of the order, with repeat off, stays on the last track.
         click(screen, R.id.next);
         assertEquals(order.get(n - 1).intValue(), screen.playlist.getCurrentIndex());
         // n distinct indices mean the order visits every track exactly once.
         assertEquals(n, new HashSet<Integer>(order).size());
         // Prev walks back through the same order, down to its first index.
         for (int i = n - 2; i >= 0; i--) {
            click(screen, R.id.prev);
            assertEquals(order.get(i).intValue(), screen.playlist.getCurrentIndex());
         }
         // Only an order other than 0, 1, 2, 3 counts as permuted.
         permuted = !order.equals(Arrays.asList(0, 1, 2, 3));
         // Shuffle is turned off inside the loop so the next attempt's tap turns it on again and
         // draws a new order.
         tapShuffle(screen, "SEQUENTIAL", R.drawable.ic_indicator_shuffle_off, "Shuffle is off.");
      }
      assertTrue(permuted);

      // The same two modes set through the submenu items instead of the indicator.
      MenuBuilder menu = menu(screen);
      select(screen, menu, R.id.shuffle_mode_on);
      assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
      assertEquals(R.drawable.ic_indicator_shuffle_on, image(screen, R.id.indicator_shuffle));
      select(screen, menu, R.id.shuffle_mode_off);
      assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
      assertEquals(R.drawable.ic_indicator_shuffle_off, image(screen, R.id.indicator_shuffle));
      click(screen, R.id.next);
      assertEquals(1, screen.playlist.getCurrentIndex());
      // Audio34450 fetches its feed on launch, hence the server.
      HttpServer server = Start.serve();
      try {
         ActivityController<Audio34450> other = Start.launch(Audio34450.class);
         tapShuffle(other.get(), "SHUFFLE", R.drawable.ic_indicator_shuffle_on, "Shuffle is on.");
         tapShuffle(other.get(), "SEQUENTIAL", R.drawable.ic_indicator_shuffle_off, "Shuffle is off.");
      } finally {
         Start.stop(server);
      }
   }

   /** Job 8: repeat cycles off, one, all (both screens); it decides the end of the list. */
   @Test
   public void repeatCyclesAndDecidesTheEnd() throws Exception {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      // cycleRepeat ends at OFF, so the list does not wrap below.
      cycleRepeat(screen);
      int last = screen.playlist.size() - 1;
      // size Nexts from no current row: the first makes index 0 current and each later one
      // advances, e.g. four tracks go 0, 1, 2, 3.
      for (int i = 0; i <= last; i++) {
         click(screen, R.id.next);
      }
      assertEquals(last, screen.playlist.getCurrentIndex());
      // With repeat all, Next from the last track wraps to index 0.
      select(screen, menu(screen), R.id.repeat_mode_all);
      click(screen, R.id.next);
      assertEquals(0, screen.playlist.getCurrentIndex());
      // Repeat goes back to OFF in the shared preferences, which the second screen's cycleRepeat
      // needs as its start.
      select(screen, menu(screen), R.id.repeat_mode_off);
      HttpServer server = Start.serve();
      try {
         ActivityController<Audio34450> other = Start.launch(Audio34450.class);
         cycleRepeat(other.get());
      } finally {
         Start.stop(server);
      }
   }

   /** Job 9: while the service holds the other screen's playlist, Prev and Next move this screen's row only. */
   @Test
   public void prevNextMoveTheCurrentRow() throws Exception {
      HttpServer server = Start.serve();
      try {
         // Opening and closing Audio34450 leaves AudioService holding that screen's playlist.
         close(Start.launch(Audio34450.class));
         Audio34448 screen = Start.launch(Audio34448.class).get();
         AudioService service = (AudioService) Start.services.get(AudioService.class);
         assertTrue(service.getPlaylist().getId().startsWith("Audio34450/"));
         int serviceIndex = service.getPlaylist().getCurrentIndex();
         // Another screen's playlist in the service gives this screen no current row.
         assertEquals(Arrays.asList(), highlighted(screen));
         click(screen, R.id.next);
         click(screen, R.id.next);
         // Next, Next, then Prev moves the row from none to 0, to 1, and back to 0, while the
         // service stays stopped on its own index.
         assertEquals(Arrays.asList(1), highlighted(screen));
         click(screen, R.id.prev);
         assertEquals(Arrays.asList(0), highlighted(screen));
         assertEquals(PlayerState.Stopped, service.getState());
         assertEquals(serviceIndex, service.getPlaylist().getCurrentIndex());
      } finally {
         Start.stop(server);
      }
   }

   /** Job 9: a fresh screen has no current row; on this playlist's stopped player Prev and Next move it only. */
   @Test
   public void aStoppedPlayerOfThisPlaylistOnlyMovesTheRow() {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      AudioService service = (AudioService) Start.services.get(AudioService.class);
      // After the reset this launch creates a new AudioService, and it holds this screen's own
      // playlist.
      assertTrue(screen.isPlayingPlaylist());
      assertEquals(Arrays.asList(), highlighted(screen));
      click(screen, R.id.next);
      click(screen, R.id.next);
      click(screen, R.id.prev);
      assertEquals(PlayerState.Stopped, service.getState());
      assertEquals(Arrays.asList(0), highlighted(screen));
      // Play starts the highlighted row 0, and Next while playing moves the service to the next
      // track.
      click(screen, R.id.play);
      assertEquals("Morning Chime", service.getCurrentItem().getTitle());
      click(screen, R.id.next);
      assertEquals(PlayerState.Playing, service.getState());
      assertEquals("Evening Bell", service.getCurrentItem().getTitle());
   }

   /** Job 10: the list position and the shuffle and repeat modes survive closing and reopening. */
   @Test
   @Config(qualifiers = "w320dp-h360dp")
   public void positionAndModesSurviveReopening() throws Exception {
      // The Config qualifiers give a small screen, which this test relies on so that
      // setSelection(1) can make row 1 the first visible row.
      HttpServer server = Start.serve();
      try {
         assertReopensAsLeft(Audio34448.class);
         assertReopensAsLeft(Audio34450.class);
      } finally {
         Start.stop(server);
      }
   }

   /**
    * Sets shuffle on, repeat one and a scroll of one row, closes the screen, reopens it, and
    * expects all three back.
    */
   private static void assertReopensAsLeft(Class<? extends ListActivity> cls) {
      ActivityController<? extends ListActivity> controller = Start.launch(cls);
      ListActivity screen = controller.get();
      select(screen, menu(screen), R.id.shuffle_mode_on);
      select(screen, menu(screen), R.id.repeat_mode_single);
      screen.getListView().setSelection(1);
      // Idling lets the list lay out and apply the selection before the first visible position is
      // read.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, screen.getListView().getFirstVisiblePosition());
      close(controller);

      controller = Start.launch(cls);
      screen = controller.get();
      // The reopened list needs a layout pass before its restored position can be read.
      shadowOf(Looper.getMainLooper()).idle();
      // Each screen class has its own playlist field, so the cast depends on which screen was
      // launched.
      Playlist playlist = screen instanceof Audio34448 ? ((Audio34448) screen).playlist
            : ((Audio34450) screen).playlist;
      assertEquals(cls.getSimpleName(), 1, screen.getListView().getFirstVisiblePosition());
      assertEquals(ShuffleMode.SHUFFLE, playlist.getShuffleMode());
      assertEquals(RepeatMode.ONE_TRACK, playlist.getRepeatMode());
      assertEquals(R.drawable.ic_indicator_shuffle_on, image(screen, R.id.indicator_shuffle));
      assertEquals(R.drawable.ic_indicator_repeat_one, image(screen, R.id.indicator_repeat));
      close(controller);
   }
}
