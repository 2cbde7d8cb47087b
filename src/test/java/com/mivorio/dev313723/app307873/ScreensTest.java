package com.mivorio.dev313723.app307873;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 2: both screens open as the app starts them and show their playlists. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

   @Before
   public void setUp() {
      Start.reset();
   }

   @Test
   public void fixedScreenShowsItsArrayTitles() {
      Audio34448 screen = Start.launch(Audio34448.class).get();
      ListAdapter adapter = screen.getListAdapter();
      String[] titles = screen.getResources().getStringArray(R.array.Audio34448_track_titles);
      assertEquals(titles.length, adapter.getCount());
      for (int i = 0; i < titles.length; i++) {
         assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).getTitle());
      }
      assertEquals(titles[0] + " | " + screen.getResources().getStringArray(R.array.Audio34448_track_descriptions)[0],
            Start.texts(adapter.getView(0, null, screen.getListView())).replaceAll(" \\\\| $", ""));
   }

   @Test
   public void expandableScreenShowsTheFeedEpisodesAndItsAsset() throws Exception {
      HttpServer server = Start.serve();
      try {
         Audio34450 screen = Start.launch(Audio34450.class).get();
         ListAdapter adapter = screen.getListAdapter();
         assertEquals(3, adapter.getCount());
         assertEquals("Episode One", ((AudioItem) adapter.getItem(0)).getTitle());
         assertEquals("Episode Two", ((AudioItem) adapter.getItem(1)).getTitle());
         assertEquals("Welcome Tone", ((AudioItem) adapter.getItem(2)).getTitle());
      } finally {
         Start.stop(server);
      }
   }
}
