/*
 * Robolectric tests drive playback through the Audio34448 and Audio34450 screens and check the
 * AudioService state, the newest shadow MediaPlayer and the screens' views. setUp registers a
 * duration and preparation delay for each asset, keyed by its offset in the apk, and for each feed
 * URL. It also records every shadow player as it is created. Each helper performs one user action
 * and then calls Start.runServices before the test reads any state. tick moves the paused main
 * looper's clock forward, so track ends, prepare delays and the position updater run only when a
 * test asks for them.
 */
package com.mivorio.dev313723.app307873;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 4: playback from the screens through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
   /**
    * Prefix of the broadcast action and extra names that the error test looks for.
    */
   private static final String P = "com.mivorio.dev313723.app307873.";
   /** Durations of Audio34448's four tracks (chime, bell, episode, stream), as the device reads them. */
   private static final int[] MS = {4000, 7000, 9000, 60000};

   /**
    * Filled by the create listener in creation order, so the last element is the player made for
    * the newest track. JUnit builds a new test instance for each test, so the list starts empty
    * every time.
    */
   private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

   @Before
   public void setUp() throws IOException {
      Start.reset();
      // an asset is played through its descriptor in the apk: the device knows it by its offset
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      // Each asset is keyed as "asset@" plus its offset, which matches the transform above. A
      // later media call for the same asset replaces its entry, and two tests use this to give an
      // asset a longer duration or a preparation delay.
      media("Audio34448/chime.ogg", MS[0]);
      media("Audio34448/bell.ogg", MS[1]);
      media("Audio34450/welcome.ogg", 3000);
      // URLs on localhost port 8080 are served by Start.serve in the tests that need the feed. The
      // second MediaInfo argument is the preparation delay, and 0 prepares at once.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/episode1.ogg"), new MediaInfo(MS[2], 0));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/stream"), new MediaInfo(MS[3], 0));
      ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
   }

   /**
    * Registers an asset that prepares without delay.
    */
   private static void media(String asset, int ms) throws IOException {
      media(asset, ms, 0);
   }

   /**
    * The descriptor is opened only to read its start offset and is closed again. For example, an
    * asset stored at offset 1234 is registered as "asset@1234", the same key the transform
    * produces when the service plays that asset from its descriptor.
    */
   private static void media(String asset, int ms, int prepareMs) throws IOException {
      AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
      long offset = afd.getStartOffset();
      afd.close();
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new MediaInfo(ms, prepareMs));
   }

   // ---- helpers

   private static AudioService service() {
      // Start.services is keyed by class, so the value is cast back to AudioService.
      return (AudioService) Start.services.get(AudioService.class);
   }

   /**
    * idleFor runs every looper task that falls due within ms, including posted delays. tick(0)
    * runs only the tasks that are already due.
    */
   private static void tick(long ms) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
      Start.runServices();
   }

   /**
    * Builds the row's view from the adapter and clicks it, passing the row as both position and
    * id.
    */
   private static void tap(ListActivity screen, int row) {
      ListView list = screen.getListView();
      list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
      Start.runServices();
   }

   private static void click(Activity screen, int id) {
      screen.findViewById(id).performClick();
      Start.runServices();
   }

   /**
    * Calls the same order the framework uses: create the options menu, prepare it so item state is
    * set, then select the item by id.
    */
   private static void option(Activity screen, int id) {
      MenuBuilder menu = new MenuBuilder(screen);
      screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
      screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
      screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
      Start.runServices();
   }

   /** Selects the row's context item of group, as the screen's context menu offers it. */
   private static void contextItem(ListActivity screen, int group, int row) {
      // Builds a real context menu for the row's view, so only the items the screen offers for
      // that row can be chosen.
      ContextMenuBuilder menu = new ContextMenuBuilder(screen);
      ListView list = screen.getListView();
      screen.onCreateContextMenu(menu, list,
            new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(row, null, list), row, row));
      android.view.MenuItem item = null;
      // The loop does not break, so if a group has several items the last one is chosen.
      for (int i = 0; i < menu.size(); i++) {
         if (menu.getItem(i).getGroupId() == group) {
            item = menu.getItem(i);
         }
      }
      assertNotNull("no context item of group " + group, item);
      screen.onContextItemSelected(item);
      Start.runServices();
   }

   private static String text(Activity screen, int id) {
      return ((TextView) screen.findViewById(id)).getText().toString();
   }

   private static boolean shown(Activity screen, int id) {
      return screen.findViewById(id).getVisibility() == View.VISIBLE;
   }

   /**
    * Start.texts gathers the row view's texts, and tests check the end of it for the row's state
    * word.
    */
   private static String row(ListActivity screen, int row) {
      ListView list = screen.getListView();
      return Start.texts(list.getAdapter().getView(row, null, list));
   }

   /** Whether the current-time label is seen both hidden and shown within two seconds. */
   private static boolean blinks(Activity screen) {
      // Eight samples 250 ms apart cover two seconds. Both an INVISIBLE sample and a VISIBLE
      // sample are needed, and GONE counts as neither.
      boolean hidden = false;
      boolean visible = false;
      for (int i = 0; i < 8; i++) {
         tick(250);
         hidden |= screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
         visible |= shown(screen, R.id.time_current);
      }
      return hidden && visible;
   }

   /** How often the seek bar moves in three seconds. */
   private static int moves(Activity screen) {
      // Sixty 50 ms steps cover three seconds, and a move is a step whose progress differs from
      // the one before. An updater that fires once a second gives exactly 3.
      int moves = 0;
      for (int ms = 0, last = bar(screen).getProgress(); ms < 3000; ms += 50) {
         tick(50);
         moves += bar(screen).getProgress() != last ? 1 : 0;
         last = bar(screen).getProgress();
      }
      return moves;
   }

   private static SeekBar bar(Activity screen) {
      return (SeekBar) screen.findViewById(R.id.seekbar);
   }

   /** Within the few ms the looper steps add. */
   private static void near(int expected, int actual) {
      // The bound is strict, so a difference of exactly 100 fails.
      assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 100);
   }

   private static int current() {
      return service().getPlaylist().getCurrentIndex();
   }

   /** Where Next goes in the playlist's play order, read off a copy of it. */
   private static int nextInOrder() {
      // The playlist is copied through a Parcel and the copy is advanced, so the live playlist and
      // its current index stay as they are. The position is reset to 0 before reading, and the
      // parcel is recycled only after the copy exists.
      Parcel parcel = Parcel.obtain();
      service().getPlaylist().writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      Playlist copy = Playlist.CREATOR.createFromParcel(parcel);
      parcel.recycle();
      copy.next(TrackAdvanceMode.MANUAL);
      return copy.getCurrentIndex();
   }

   private static void reshow(ActivityController<?> screen) {
      // Takes the screen through the full lifecycle from hidden to shown again, then lets the
      // services react.
      screen.pause().stop().restart().start().resume();
      Start.runServices();
   }

   /** The expandable screen once its feed is in the list (polled, at most a second). */
   private static Audio34450 loaded(ActivityController<Audio34450> controller) throws InterruptedException {
      // The feed arrives off the main thread, so this polls 50 times at 20 ms (one second). The
      // screen is returned even if its adapter is still null, and callers assert on the list
      // themselves.
      Audio34450 screen = controller.get();
      for (int i = 0; i < 50 && screen.getListAdapter() == null; i++) {
         Thread.sleep(20);
         Start.runServices();
      }
      return screen;
   }

   private static Audio34448 playing(int row) {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      tap(screen, row);
      return screen;
   }

   // ---- one test per job

   @Test
   public void tappingARowPlaysThatTrack() {
      // Row 1 is Evening Bell at 7000 ms, so the bar's maximum is 7000 and the total reads "0:07".
      Audio34448 screen = playing(1);
      assertEquals(PlayerState.Playing, service().getState());
      assertEquals("Evening Bell", service().getCurrentItem().getTitle());
      assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
      assertEquals("Evening Bell", text(screen, R.id.track_title));
      assertFalse(shown(screen, R.id.play));
      assertTrue(shown(screen, R.id.pause));
      assertEquals(MS[1], bar(screen).getMax());
      assertEquals("0:07", text(screen, R.id.time_total));
      assertTrue(row(screen, 1), row(screen, 1).endsWith("Playing"));
      assertFalse(row(screen, 0), row(screen, 0).endsWith("Playing"));
   }

   @Test
   public void pauseBlinksPlayResumesStopClears() {
      // Two seconds of play gives a nonzero position to pause at. The position must not change
      // while the label blinks.
      Audio34448 screen = playing(0);
      tick(2000);
      click(screen, R.id.pause);
      assertEquals(PlayerState.Paused, service().getState());
      assertTrue(shown(screen, R.id.play));
      assertFalse(shown(screen, R.id.pause));
      int paused = service().getPosition();
      assertTrue(blinks(screen));
      assertEquals(paused, service().getPosition());

      click(screen, R.id.play);
      assertEquals(PlayerState.Playing, service().getState());
      assertEquals("Morning Chime", service().getCurrentItem().getTitle());
      near(paused, service().getPosition());
      assertTrue(shown(screen, R.id.time_current));
      assertTrue(shown(screen, R.id.pause));

      // Stop resets the bar and current time to zero and clears the title.
      option(screen, R.id.stop);
      assertEquals(PlayerState.Stopped, service().getState());
      assertEquals(0, bar(screen).getProgress());
      assertEquals("0:00", text(screen, R.id.time_current));
      assertEquals("", text(screen, R.id.track_title));
      assertTrue(shown(screen, R.id.play));
   }

   @Test
   public void nextAndPrevFollowThePlayOrderAndTheEndAdvances() {
      // Next from row 0 goes to row 1, and Prev returns to row 0 while still playing.
      Audio34448 screen = playing(0);
      click(screen, R.id.next);
      assertEquals(1, current());
      assertEquals("Evening Bell", text(screen, R.id.track_title));
      click(screen, R.id.prev);
      assertEquals(0, current());
      assertEquals(PlayerState.Playing, service().getState());

      // the end of a track advances; repeat one replays it; with repeat off the last one stops
      tick(MS[0] + 100);
      assertEquals(1, current());
      assertEquals(PlayerState.Playing, service().getState());
      // Repeat one is set while track 1 plays, so its end at 7000 ms replays the same index.
      option(screen, R.id.repeat_mode_single);
      tick(MS[1] + 100);
      assertEquals(1, current());
      assertEquals(PlayerState.Playing, service().getState());

      // repeat all wraps Prev from the first track to the last
      option(screen, R.id.repeat_mode_all);
      // Row 0 is the first track, so with repeat all Prev wraps to index 3, the last of the four
      // tracks.
      tap(screen, 0);
      click(screen, R.id.prev);
      assertEquals(3, current());

      option(screen, R.id.shuffle_mode_on);
      // The shuffled order is not fixed, so each expected index is read from a copy just before
      // Next is clicked.
      for (int i = 0; i < 4; i++) {
         int expected = nextInOrder();
         click(screen, R.id.next);
         assertEquals(expected, current());
         assertEquals(service().getPlaylist().getItem(expected), service().getCurrentItem());
      }

      option(screen, R.id.shuffle_mode_off);
      option(screen, R.id.repeat_mode_off);
      // Row 3 is the stream at 60000 ms. It is the last track, so with repeat and shuffle off its
      // end stops playback.
      tap(screen, 3);
      tick(MS[3] + 100);
      assertEquals(PlayerState.Stopped, service().getState());
   }

   @Test
   public void draggingTheBarSeeksAndTheUpdaterMovesIt() {
      // Row 2 is the 9000 ms episode. The listener is called with fromUser true, as a drag would,
      // and tick(0) runs the seek the service posts.
      Audio34448 screen = playing(2);
      SeekBar bar = bar(screen);
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
      tick(0);
      assertEquals(5000, service().getPosition());
      assertEquals("0:05", text(screen, R.id.time_current));
      // The updater moves the bar once a second, so 5000 becomes about 6000 and then 7000, and the
      // label shows the same value formatted.
      for (int second = 1; second <= 2; second++) {
         tick(1000);
         near(5000 + 1000 * second, bar.getProgress());
         assertEquals(TimeFormatter.format(bar.getProgress()), text(screen, R.id.time_current));
      }
   }

   @Test
   public void theUpdaterStaysOnceASecondAcrossTrackChanges() throws IOException {
      // The bell now takes 300 ms to prepare, so the updater is running while the track changes.
      media("Audio34448/bell.ogg", MS[1], 300);
      Audio34448 screen = playing(0);
      tick(500);
      // After the change and one more second, exactly three moves in three seconds show that only
      // one updater runs.
      tap(screen, 1);
      tick(1000);
      assertEquals(3, moves(screen));
   }

   @Test
   public void contextItemsControlOnlyTheCurrentTrack() {
      Audio34448 screen = playing(1);
      // Context items of groups 16 and 17 chosen on rows other than the current one leave playback
      // running.
      contextItem(screen, 16, 0);
      contextItem(screen, 17, 2);
      assertEquals(PlayerState.Playing, service().getState());
      tick(3000);
      // On the current row, group 18 puts the position back near 0, 16 pauses and 17 stops. Group
      // 14 on row 2 starts that row's track.
      contextItem(screen, 18, 1);
      near(0, service().getPosition());
      contextItem(screen, 16, 1);
      assertEquals(PlayerState.Paused, service().getState());
      contextItem(screen, 17, 1);
      assertEquals(PlayerState.Stopped, service().getState());
      contextItem(screen, 14, 2);
      assertEquals("Episode One", service().getCurrentItem().getTitle());
      assertEquals(PlayerState.Playing, service().getState());
   }

   @Test
   public void aSecondScreenLeavesTheOtherPlaylistAlone() throws Exception {
      HttpServer server = Start.serve();
      try {
         // The first screen plays Evening Bell and pauses it, then the feed screen opens and must
         // not take over that paused playlist.
         ActivityController<Audio34448> firstController = Start.launch(Audio34448.class);
         Audio34448 first = firstController.get();
         tap(first, 1);
         Playlist playing = service().getPlaylist();
         click(first, R.id.pause);
         ActivityController<Audio34450> secondController = Start.launch(Audio34450.class);
         Audio34450 second = loaded(secondController);
         assertTrue(second.getListAdapter().getCount() > 0);
         // Identity comparison: the service must still hold the same playlist object, not an equal
         // copy.
         assertTrue(playing == service().getPlaylist());
         assertTrue(shown(second, R.id.play));
         assertFalse(shown(second, R.id.pause));
         assertFalse("the other playlist's pause does not blink here", blinks(second));
         String title = text(second, R.id.track_title);

         // Resuming the first screen's track must not show the pause button on the second screen.
         click(first, R.id.play);
         assertTrue(shown(second, R.id.play));
         // The second screen's context items on its row 1 must not pause or stop the first
         // screen's track.
         contextItem(second, 16, 1);
         contextItem(second, 17, 1);
         assertEquals(PlayerState.Playing, service().getState());
         click(first, R.id.pause);
         assertFalse(blinks(second));
         // Next from Evening Bell moves the first screen to Episode One.
         click(first, R.id.next);
         assertEquals("Episode One", text(first, R.id.track_title));
         option(first, R.id.stop);
         // Stopping on the first screen must leave the title the second screen showed earlier.
         assertEquals(title, text(second, R.id.track_title));
         assertTrue(playing == service().getPlaylist());

         // each screen, shown again while the other's track is paused, leaves that track alone
         tap(second, 2);
         click(second, R.id.pause);
         assertEquals("Welcome Tone", service().getCurrentItem().getTitle());
         assertEquals(PlayerState.Paused, service().getState());
         reshow(firstController);
         assertTrue(shown(first, R.id.play));
         assertFalse(blinks(first));
         // reshow must not hand the service back to the first screen's playlist.
         assertTrue(second.playlist == service().getPlaylist());
         tap(first, 0);
         click(first, R.id.pause);
         reshow(secondController);
         assertFalse(blinks(second));
         assertTrue(first.playlist == service().getPlaylist());
      } finally {
         Start.stop(server);
      }
   }

   @Test
   public void goToCurrentTrackSelectsItsRow() {
      // Before any track has played, the option only shows the no-current-track toast.
      Audio34448 screen = Start.launch(Audio34448.class).get();
      option(screen, R.id.goto_current_track);
      assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
      // The toast record is cleared so a later null proves the next use showed no toast.
      ShadowToast.reset();
      tap(screen, 3);
      // The selection is moved away first, so reaching row 3 shows the option moved it there.
      screen.setSelection(0);
      option(screen, R.id.goto_current_track);
      assertEquals(3, screen.getSelectedItemPosition());
      assertNull(ShadowToast.getTextOfLatestToast());
      // After stop there is no current track again, so the toast comes back.
      option(screen, R.id.stop);
      option(screen, R.id.goto_current_track);
      assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void aTrackThatFailsToPrepareShowsTheError() {
      // the episode's server answers nothing the player can prepare
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/episode1.ogg"), new MediaInfo(MS[2], -1));
      // A negative preparation delay keeps the player from finishing preparation, so the service
      // stays Preparing until the error arrives.
      Audio34448 screen = playing(2);
      assertEquals(PlayerState.Preparing, service().getState());
      // The error is raised on the newest player, and tick(0) runs whatever the service posts in
      // response.
      players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      tick(0);
      assertEquals(PlayerState.Stopped, service().getState());
      Intent error = null;
      // The loop keeps the last ERROR broadcast sent.
      for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
         if ((P + "broadcast.ERROR").equals(sent.getAction())) {
            error = sent;
         }
      }
      // The service puts the same message in the broadcast and in the title field.
      String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
      assertTrue(message, message.startsWith("Unable to play Episode One"));
      assertEquals(message, text(screen, R.id.track_title));
      assertTrue(shown(screen, R.id.play));
   }
   // ---- the connection and the other screen's playback code, which the jobs rest on

   @Test
   public void aReopenedScreenTakesUpItsPausedTrack() {
      // The first screen pauses Evening Bell after two seconds and is destroyed, and a new
      // instance must pick up that paused track.
      ActivityController<Audio34448> old = Start.launch(Audio34448.class);
      tap(old.get(), 1);
      tick(2000);
      click(old.get(), R.id.pause);
      int paused = service().getPosition();
      old.pause().stop().destroy();

      Audio34448 screen = Start.launch(Audio34448.class).get();
      // The new screen's own playlist field must be the very object the service holds.
      assertTrue(screen.playlist == service().getPlaylist());
      assertEquals("Evening Bell", text(screen, R.id.track_title));
      assertEquals(MS[1], bar(screen).getMax());
      near(paused, bar(screen).getProgress());
      assertTrue(shown(screen, R.id.play));
      assertFalse(shown(screen, R.id.pause));
      // The row shows Paused, and the label blinks until Play resumes from the paused position.
      assertTrue(row(screen, 1), row(screen, 1).endsWith("Paused"));
      assertTrue(blinks(screen));
      click(screen, R.id.play);
      near(paused, service().getPosition());
      assertTrue(shown(screen, R.id.pause));
   }

   @Test
   public void theExpandableScreenPlaysPausesSeeksAndStops() throws Exception {
      // Episode Two is registered at 5000 ms for this test only.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/episode2.ogg"), new MediaInfo(5000, 0));
      HttpServer server = Start.serve();
      try {
         // The welcome tone is registered again at 9000 ms with a 300 ms prepare delay, replacing
         // the 3000 ms entry from setUp.
         media("Audio34450/welcome.ogg", 9000, 300);
         Audio34450 screen = loaded(Start.launch(Audio34450.class));
         // Switching rows after 500 ms while row 0 plays checks the updater across a track change.
         // tick(300) then lets the new track's preparation finish.
         tap(screen, 0);
         tick(500);
         tap(screen, 2);
         tick(300);
         assertEquals("Welcome Tone", text(screen, R.id.track_title));
         assertEquals(9000, bar(screen).getMax());
         assertTrue(shown(screen, R.id.pause));
         assertTrue(row(screen, 2), row(screen, 2).endsWith("Playing"));
         assertEquals(3, moves(screen));
         SeekBar bar = bar(screen);
         // Seeking to 1000 and waiting one second puts the bar near 2000.
         shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
         tick(1000);
         near(2000, bar.getProgress());
         assertEquals(TimeFormatter.format(bar.getProgress()), text(screen, R.id.time_current));
         click(screen, R.id.pause);
         assertTrue(shown(screen, R.id.play));
         assertTrue(blinks(screen));
         click(screen, R.id.play);
         assertTrue(shown(screen, R.id.time_current));
         near(2000, service().getPosition());
         // Prev from the welcome row lands on Episode Two in this screen's playlist.
         click(screen, R.id.prev);
         assertEquals("Episode Two", service().getCurrentItem().getTitle());
         option(screen, R.id.stop);
         assertEquals("", text(screen, R.id.track_title));
         assertEquals("0:00", text(screen, R.id.time_current));
         assertTrue(shown(screen, R.id.play));
      } finally {
         Start.stop(server);
      }
   }
}
