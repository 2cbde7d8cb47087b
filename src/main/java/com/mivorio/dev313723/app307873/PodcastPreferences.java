package com.mivorio.dev313723.app307873;

import android.content.Context;

/**
 * The player preferences of the app.
 */
final class PodcastPreferences {
   private PodcastPreferences() {
   }

   /** The player type stored under PLAYER_TYPE (a PlayerType name); STREAM when none is stored. */
   static PlayerType getPlayerType(Context context) {
      return PlayerType.valueOf(context.getSharedPreferences("com.mivorio.dev313723.app307873.PodcastPreferences",
            Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
   }
}
