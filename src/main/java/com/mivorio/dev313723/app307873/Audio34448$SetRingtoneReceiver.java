/*
 * Listens for the set-ringtone service's success and error broadcasts on behalf of the screen it
 * is built with, telling the two apart by their action strings.
 */
package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receiver receives the set-ringtone service's result broadcasts.
 */
public class Audio34448$SetRingtoneReceiver extends BroadcastReceiver {
   final Audio34448 activity;

   public Audio34448$SetRingtoneReceiver(Audio34448 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev313723.app307873.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev313723.app307873.SetRingtoneService.ERROR".equals(action)) {
      }
   }
}
