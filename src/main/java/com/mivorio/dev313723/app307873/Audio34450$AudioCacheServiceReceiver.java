package com.mivorio.dev313723.app307873;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio34450$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio34450 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
        // a loaded cache file runs the screen's cache status sync
        activity.updateCacheStatus();
	}
}
