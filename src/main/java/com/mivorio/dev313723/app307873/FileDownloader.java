package com.mivorio.dev313723.app307873;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH through a part file, one download at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE). An HTTP
 * error or a Content-Type starting with one of UNACCEPTABLE_MIME_TYPES is an error.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.mivorio.dev313723.app307873.FileDownloader.action.CANCEL";

	/**
	 * The URI whose running download and the requests for it queued before the CANCEL are
	 * cancelled; set on the main thread, cleared when the worker reaches the CANCEL.
	 */
	private volatile String cancelUri;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL is acted on here, on the main thread, so it reaches the download running on the
	 * worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelUri = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI_EXTRA);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI_EXTRA);
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// Reached after the downloads queued before it, which have all seen the cancel.
			cancelUri = null;
			return;
		}
		if (fromUri.equals(cancelUri))
		{
			send("CANCELLED", intent, null);
			return;
		}
		String toPath = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_TO_PATH_EXTRA);
		File file = new File(toPath);
		File part = new File(toPath + ".part");
		if (!intent.getBooleanExtra("com.mivorio.dev313723.app307873.extra.OVERWRITE", false) && file.exists())
		{
			send("DOWNLOADED", intent, null);
			return;
		}
		send("DOWNLOADING", intent, null);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.mivorio.dev313723.app307873.extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() >= 400)
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev313723.app307873.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null)
				for (String bad : unacceptable)
					if (type.startsWith(bad))
						throw new IOException("Unacceptable content type " + type);
			part.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int n;
			while (!fromUri.equals(cancelUri) && (n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			out.close();
			in.close();
			if (fromUri.equals(cancelUri))
			{
				part.delete();
				send("CANCELLED", intent, null);
			}
			else if (part.renameTo(file))
				send("DOWNLOADED", intent, null);
			else
				throw new IOException("Cannot write " + toPath);
		}
		catch (Exception e)
		{
			part.delete();
			send("ERROR", intent, e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/** Broadcasts the result with the request's extras (FROM_URI, TO_PATH, AUTOPLAY). */
	private void send(String what, Intent request, String errorMessage)
	{
		Intent i = new Intent("com.mivorio.dev313723.app307873.FileDownloader.broadcast." + what);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(getPackageName());
		i.putExtras(request);
		i.putExtra(AudioCacheService.AUDIO_CACHE_ERROR_MESSAGE_EXTRA, errorMessage);
		sendBroadcast(i);
	}
}
