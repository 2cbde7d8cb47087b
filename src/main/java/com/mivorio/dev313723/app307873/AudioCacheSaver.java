package com.mivorio.dev313723.app307873;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AUDIO_CACHE map (marshalled Parcel) to the FILENAME file in the app's private files
 * and answers SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try
		{
			((AudioCacheMap) intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE_EXTRA)).writeToParcel(parcel, 0);
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			out.write(parcel.marshall());
			out.close();
		}
		catch (Exception e)
		{
			result = "ERROR";
		}
		parcel.recycle();
		Intent i = new Intent("com.mivorio.dev313723.app307873.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(getPackageName());
		i.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA, fileName);
		sendBroadcast(i);
	}
}
