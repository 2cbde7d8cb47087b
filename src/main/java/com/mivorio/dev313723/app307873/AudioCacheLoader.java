package com.mivorio.dev313723.app307873;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads the FILENAME file written by AudioCacheSaver and answers LOADED with the map in
 * AUDIO_CACHE (a new empty map when there is no such file), or ERROR; both with the same FILENAME.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
		Intent i = new Intent("com.mivorio.dev313723.app307873.AudioCacheLoader.broadcast.LOADED");
		Parcel parcel = Parcel.obtain();
		try
		{
			FileInputStream in = openFileInput(fileName);
			byte[] data = new byte[(int) in.getChannel().size()];
			new DataInputStream(in).readFully(data);
			in.close();
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			i.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA, AudioCacheMap.CREATOR.createFromParcel(parcel));
		}
		catch (FileNotFoundException e)
		{
			i.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA, new AudioCacheMap());
		}
		catch (Exception e)
		{
			i.setAction("com.mivorio.dev313723.app307873.AudioCacheLoader.broadcast.ERROR");
		}
		parcel.recycle();
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(getPackageName());
		i.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA, fileName);
		sendBroadcast(i);
	}
}
