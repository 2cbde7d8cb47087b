/*
 * Listens, for the screen it is built with, to the broadcasts the ringtone service sends when a
 * ringtone is set or fails; onReceive reads the action and compares it with those two names.
 */
package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio34450$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio34450 activity;

	public Audio34450$SetRingtoneReceiver(Audio34450 act) {
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.mivorio.dev313723.app307873.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev313723.app307873.SetRingtoneService.ERROR".equals(action);
		}
	}
}
