package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receiver receives broadcast messages from the audio cache service: a loaded cache file runs
 * the screen's cache status sync.
 */
public class Audio34448$AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio34448 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
      activity.updateCacheStatus();
   }
}
