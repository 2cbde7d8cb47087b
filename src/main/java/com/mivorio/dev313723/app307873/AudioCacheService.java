/*
 * An Android service that holds the cache of downloaded audio files and turns start intents into
 * downloads, deletions, and saves or loads of the cache to a named file. The real work is handed
 * to the downloader, saver and loader services through intents. Their result broadcasts come back
 * through the three receivers registered in onCreate, which update this service's package-private
 * fields and cache. saving and savingFileName track the save being followed, loading and
 * loadingFileName the load, loadedFileName the file the current cache came from, and
 * pendingFileName a load waiting for a save to finish. Outcomes reach clients as broadcasts under
 * the AudioCache actions.
 */
package com.mivorio.dev313723.app307873;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
	public static final String AUDIO_CACHE_DOWNLOADING_BROADCAST = "com.mivorio.dev313723.app307873.AudioCache.broadcast.DOWNLOADING";
	public static final String AUDIO_CACHE_STATUS_CHANGE_BROADCAST = "com.mivorio.dev313723.app307873.AudioCache.broadcast.STATUS_CHANGE";
	public static final String AUDIO_CACHE_ERROR_BROADCAST = "com.mivorio.dev313723.app307873.AudioCache.broadcast.ERROR";
	public static final String AUDIO_CACHE_ALREADY_BROADCAST = "com.mivorio.dev313723.app307873.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String AUDIO_CACHE_DOWNLOADED_BROADCAST = "com.mivorio.dev313723.app307873.AudioCache.broadcast.DOWNLOADED";
	public static final String AUDIO_CACHE_SAVED_BROADCAST = "com.mivorio.dev313723.app307873.AudioCache.broadcast.SAVED";
	public static final String AUDIO_CACHE_LOADED_BROADCAST = "com.mivorio.dev313723.app307873.AudioCache.broadcast.LOADED";
	public static final String AUDIO_CACHE_CANCELLED_BROADCAST = "com.mivorio.dev313723.app307873.AudioCache.broadcast.CANCELLED";
	public static final String AUDIO_CACHE_DELETED_BROADCAST = "com.mivorio.dev313723.app307873.AudioCache.broadcast.DELETED";
	public static final String AUDIO_CACHE_START_ACTION = "com.mivorio.dev313723.app307873.AudioCache.action.START";
	public static final String AUDIO_CACHE_DOWNLOAD_ACTION = "com.mivorio.dev313723.app307873.AudioCache.action.DOWNLOAD";
	public static final String AUDIO_CACHE_SAVECACHE_ACTION = "com.mivorio.dev313723.app307873.AudioCache.action.SAVE_CACHE";
	public static final String AUDIO_CACHE_LOADCACHE_ACTION = "com.mivorio.dev313723.app307873.AudioCache.action.LOAD_CACHE";
	public static final String AUDIO_CACHE_DELETE_ACTION = "com.mivorio.dev313723.app307873.AudioCache.action.DELETE";
	public static final String AUDIO_CACHE_SET_ITEM_ACTION = "com.mivorio.dev313723.app307873.AudioCache.action.SET_ITEM";

	public static final String AUDIO_CACHE_EXTRA = "com.mivorio.dev313723.app307873.extra.AUDIO_CACHE";
	public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.mivorio.dev313723.app307873.extra.FILENAME";
	public static final String AUDIO_CACHE_FROM_URI_EXTRA = "com.mivorio.dev313723.app307873.extra.FROM_URI";
	public static final String AUDIO_CACHE_TO_PATH_EXTRA = "com.mivorio.dev313723.app307873.extra.TO_PATH";
	public static final String AUDIO_CACHE_AUTOPLAY_EXTRA = "com.mivorio.dev313723.app307873.extra.AUTOPLAY";
	public static final String AUDIO_CACHE_STATUS_EXTRA = "com.mivorio.dev313723.app307873.extra.STATUS";
	public static final String AUDIO_CACHE_FILE_EXTRA = "com.mivorio.dev313723.app307873.extra.FILE";
	public static final String AUDIO_CACHE_ERROR_MESSAGE_EXTRA = "com.mivorio.dev313723.app307873.extra.ERROR_MESSAGE";

	/**
	 * Replaced when a load completes and set to null in onDestroy. The forwarding methods check
	 * for null and then return NONE, false, an empty string or CacheItem.empty().
	 */
	CacheStore cache;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	boolean saving;
	boolean loading;
	/**
	 * An empty name means no load is being followed. startLoad will not restart a load for the
	 * same name until a receiver clears it.
	 */
	String loadingFileName;
	String savingFileName;
	/**
	 * Stays empty until a load completes. Until then onDestroy saves nothing, and requestCacheLoad
	 * starts a load directly.
	 */
	String loadedFileName = "";
	/**
	 * A load requested while another file was loaded. The saver receiver starts it once that
	 * file's save finishes, whatever the save's outcome.
	 */
	String pendingFileName = "";
	/**
	 * Set only by setCacheListener. The cache itself is given a ServiceCacheListener instead.
	 */
	CacheListener cacheListener;
	private final Handler handler = new Handler();

	public AudioCacheService()
	{
		this.cache = new AudioCacheMap();
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		AppHooks.attach(this);
		// A missing cache, or the static EMPTY instance, is replaced by a fresh map, so the
		// listener set next is never attached to the shared EMPTY object.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
			this.cache = new AudioCacheMap();

		this.cache.setCacheListener(new ServiceCacheListener(this));

		// Each receiver is created and registered only if it is not already present, so a receiver
		// is never registered twice.
		if (this.downloaderReceiver==null)
		{
			IntentFilter i = new IntentFilter("com.mivorio.dev313723.app307873.FileDownloader.broadcast.DOWNLOADED");
			i.addAction("com.mivorio.dev313723.app307873.FileDownloader.broadcast.DOWNLOADING");
			i.addAction("com.mivorio.dev313723.app307873.FileDownloader.broadcast.CANCELLED");
			i.addAction("com.mivorio.dev313723.app307873.FileDownloader.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (this.downloaderReceiver!=null)
				this.registerPrivateReceiver(this.downloaderReceiver, i);
		}

		if (this.saverReceiver==null)
		{
			IntentFilter i = new IntentFilter("com.mivorio.dev313723.app307873.AudioCacheSaver.broadcast.SAVED");
			i.addAction("com.mivorio.dev313723.app307873.AudioCacheSaver.broadcast.CANCELLED");
			i.addAction("com.mivorio.dev313723.app307873.AudioCacheSaver.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (this.saverReceiver!=null)
			{
				this.registerPrivateReceiver(this.saverReceiver, i);
				// The saving state is reset in the same step that registers the receiver
				// responsible for clearing it.
				this.saving = false;
				this.savingFileName = "";
			}
		}

		if (this.loaderReceiver==null)
		{
			IntentFilter i = new IntentFilter("com.mivorio.dev313723.app307873.AudioCacheLoader.broadcast.LOADED");
			i.addAction("com.mivorio.dev313723.app307873.AudioCacheLoader.broadcast.CANCELLED");
			i.addAction("com.mivorio.dev313723.app307873.AudioCacheLoader.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (this.loaderReceiver!=null)
			{
				this.registerPrivateReceiver(this.loaderReceiver, i);
				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}

	private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From TIRAMISU on, a runtime-registered receiver must say whether it is exported.
		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. Older versions use the
		// two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Dispatches on the intent's action. START does nothing beyond starting the service, and
		// SET_ITEM returns at once. Every path returns START_NOT_STICKY, so after being killed the
		// service is not restarted with a null intent.
		String action=intent.getAction();
		if (action.equals(AUDIO_CACHE_START_ACTION))
		{
		}
		else if (action.equals(AUDIO_CACHE_SAVECACHE_ACTION))
		{
			String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
			if (fileName==null || fileName.length()==0)
				fileName = "com.mivorio.dev313723.app307873_cache.dat";
			this.saveCache(fileName);
		}
		else if (action.equals(AUDIO_CACHE_LOADCACHE_ACTION))
		{
			String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
			if (fileName==null || fileName.length()==0)
				fileName = "com.mivorio.dev313723.app307873_cache.dat";
			// Goes straight to startLoad rather than requestCacheLoad, so the currently loaded
			// file is not saved first.
			this.startLoad(fileName);
		}
		else if (action.equals(AUDIO_CACHE_SET_ITEM_ACTION))
		{
			return START_NOT_STICKY;
		}
		else if (action.equals(AUDIO_CACHE_DOWNLOAD_ACTION))
		{
			String fromUri=intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FROM_URI");
			// OVERWRITE defaults to false. In that case a cached item whose file exists is
			// reported instead of downloaded again.
			boolean overwrite=intent.getBooleanExtra("com.mivorio.dev313723.app307873.extra.OVERWRITE", false);
			boolean autoplay=intent.getBooleanExtra("com.mivorio.dev313723.app307873.extra.AUTOPLAY", false);
			this.download(fromUri, overwrite, autoplay);
		}
		else if (action.equals(AUDIO_CACHE_DELETE_ACTION))
		{
			String fromUri=intent.getStringExtra("com.mivorio.dev313723.app307873.extra.FROM_URI");
			this.deleteCached(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver!= null)
		{

			// Receivers are removed and their tracking state is cleared before the final save.
			// Because savingFileName is now empty, saveCache below is not skipped as a duplicate.
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver=null;
		}
		if (this.saverReceiver!= null)
		{

			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver=null;
			this.saving = false;
			this.savingFileName = "";
		}
		if (this.loaderReceiver!= null)
		{

			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver=null;
			this.loading = false;
			this.loadingFileName = "";
		}

		// Writes the cache to the file it was loaded from. With nothing loaded the name is empty
		// and saveCache does nothing.
		this.saveCache(this.loadedFileName);

		// The listener is detached before the reference is dropped. From then on every forwarding
		// method returns its null-cache value.
		if (this.cache!=null)
			this.cache.setCacheListener(null);
		this.cache= null;
	}

	/**
	 * Starts the saver service with the cache and the target name, then records that save. A
	 * request for the name already being saved is dropped until a receiver clears savingFileName.
	 * A different name starts another save and overwrites the tracked name, so only the newest
	 * save's reply is acted on. The cast requires the cache to be an AudioCacheMap.
	 */
	private void saveCache(String fileName)
	{
		if (fileName!=null && fileName.length()>0)
		{
			if (this.cache!=null)
			{
				if (!fileName.equals(this.savingFileName))
				{
					Intent i = new Intent(this, AudioCacheSaver.class);
					i.putExtra(AUDIO_CACHE_EXTRA, (AudioCacheMap)this.cache);
					i.putExtra(AUDIO_CACHE_FILENAME_EXTRA, fileName);
					this.saving=true;
					this.savingFileName = fileName;
					this.startService(i);
				}
			}
		}
	}

	/**
	 * Starts the loader service for the file and marks it as loading; a request for the name
	 * already loading is ignored. The cache itself is swapped only later, when the loader receiver
	 * gets a matching LOADED reply.
	 */
	void startLoad(String fileName)
	{
		if (fileName!=null && fileName.length()>0)
		{
			if (this.cache!=null)
			{
				if (!fileName.equals(this.loadingFileName))
				{
					Intent i = new Intent(this, AudioCacheLoader.class);
					i.putExtra(AUDIO_CACHE_FILENAME_EXTRA, fileName);
					this.loading=true;
					this.loadingFileName = fileName;
					this.startService(i);

					// A pending request that this load now covers is dropped.
					if (fileName.equals(this.pendingFileName))
						this.pendingFileName = "";
				}
			}
		}
	}


	/**
	 * Loads the given cache file; if another one is loaded, it is saved first and the load follows afterwards.
	 */
	public void requestCacheLoad(String fileName)
	{
		if (fileName!=null && fileName.length()>0)
		{
			// Example: with a.dat loaded, a request for b.dat sets pending to b.dat and saves
			// a.dat, and the saver receiver then calls startLoad("b.dat"). Requesting a.dat again
			// only clears any pending name. Empty or null names do nothing.
			if (this.loadedFileName==null || this.loadedFileName.length()==0)
				this.startLoad(fileName);
			else if (fileName.equals(this.loadedFileName))
				this.pendingFileName = "";
			else
			{
				this.pendingFileName = fileName;
				this.saveCache(this.loadedFileName);
			}
		}
	}

	@Override
	public DownloadStatus getStatus(final String fromUri)
	{
		if (this.cache!=null)
			return this.cache.getStatus(fromUri);
		return DownloadStatus.NONE;
	}

	@Override
	public void setItemFlag(final String fromUri, final boolean flag)
	{
		if (this.cache!=null)
			this.cache.setItemFlag(fromUri, flag);
	}

	@Override
	public boolean isCached(final String fromUri)
	{
		if (this.cache!=null)
			return this.cache.isCached(fromUri);
		return false;
	}

	@Override
	public String getFilePath(final String fromUri)
	{
		if (this.cache!=null)
			return this.cache.getFilePath(fromUri);
		return "";
	}

	@Override
	public String getLocalName(final String fromUri)
	{
		if (this.cache!=null)
			return this.cache.getLocalName(fromUri);
		return "";
	}

	@Override
	public String createFilePath(final String fromUri)
	{
		if (this.cache!=null)
			return this.cache.createFilePath(fromUri);
		return "";
	}

	@Override
	public void setItemPath(final String fromUri, final String toPath)
	{
		if (this.cache!=null)
			this.cache.setItemPath(fromUri, toPath);
	}

	@Override
	public void setItemStatus(final String fromUri, final DownloadStatus status)
	{
		if (this.cache!=null)
			this.cache.setItemStatus(fromUri, status);
	}

	@Override
	public void setItemProgressStatus(final String fromUri, final int downloadProgress, final DownloadStatus status)
	{
		if (this.cache!=null)
			this.cache.setItemProgressStatus(fromUri, downloadProgress, status);
	}

	@Override
	public void setItemProgress(final String fromUri, final int downloadProgress)
	{
		if (this.cache!=null)
			this.cache.setItemProgress(fromUri, downloadProgress);
	}

	@Override
	public void setCacheListener(final CacheListener cacheListener)
	{
		// The listener is stored in this service's field only. The cache keeps the
		// ServiceCacheListener set in onCreate or by the loader receiver.
		this.cacheListener=cacheListener;
	}

	@Override
	public CacheItem getItem(String fromUri)
	{
		if (this.cache!=null)
			return this.cache.getItem(fromUri);
		return CacheItem.empty();
	}

	/**
	 * Queues a download of the specified url into a local file, or broadcasts that it is already cached.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		// A null cache or an empty URI returns false without any broadcast.
		if (cache==null || fromUri==null || fromUri.length()==0)
			return false;

		// When not overwriting, a cached item whose file still exists is set READY and announced
		// with ALREADY_IN_CACHE. If the file is gone, the method falls through to a new download.
		if (!overwrite && this.isCached(fromUri))
		{
			final String toPath=this.getFilePath(fromUri);
			if (new File(toPath).exists())
			{
				this.setItemStatus(fromUri, DownloadStatus.READY);
				final Intent i = new Intent();
				i.setAction(AUDIO_CACHE_ALREADY_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(AUDIO_CACHE_FROM_URI_EXTRA, fromUri);
				i.putExtra(AUDIO_CACHE_TO_PATH_EXTRA, toPath);
				i.putExtra(AUDIO_CACHE_AUTOPLAY_EXTRA, autoplay);
				sendBroadcast(i);
				return true;
			}
		}

		// With no network the method returns false and leaves the item's status as it was.
		if (NetworkUtil.isAvailable())
		{
			this.setItemStatus(fromUri, DownloadStatus.QUEUED);
			new File(cache.getCachePath()).mkdirs(); // ensure the cache directory exists

			// A new path is created and stored on the item, and getFilePath then reads it back for
			// the TO_PATH extra.
			String toPath=this.createFilePath(fromUri);
			this.setItemPath(fromUri, toPath);
			Intent i=new Intent(this, FileDownloader.class);
			i.putExtra("com.mivorio.dev313723.app307873.extra.FROM_URI", fromUri);
			i.putExtra("com.mivorio.dev313723.app307873.extra.TO_PATH", this.getFilePath(fromUri));
			i.putExtra("com.mivorio.dev313723.app307873.extra.ACCEPT_HEADER", "audio/*");
			i.putExtra("com.mivorio.dev313723.app307873.extra.AUTOPLAY", autoplay);
			// The downloader always gets OVERWRITE false. The caller's overwrite flag only decided
			// whether to skip the cache check above.
			i.putExtra("com.mivorio.dev313723.app307873.extra.OVERWRITE", false);
			final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			i.putStringArrayListExtra("com.mivorio.dev313723.app307873.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			this.startService(i);
			return true;
		}
		return false;
	}


	public void cancelDownload(final String fromUri)
	{
		if (cache==null || fromUri==null || fromUri.length()==0)
			return;

		// Only a DOWNLOADING item gets a cancel intent sent to the downloader. Any other status
		// does nothing.
		final DownloadStatus cs=this.getStatus(fromUri);
		if (cs==DownloadStatus.QUEUED)
		{
			// queued downloads are not cancelled
		}
		else if (cs==DownloadStatus.DOWNLOADING)
		{
			final Intent i=new Intent(FileDownloader.ACTION_CANCEL, null, this, FileDownloader.class);
			i.putExtra("com.mivorio.dev313723.app307873.extra.FROM_URI", fromUri);
			startService(i);
		}
	}

	public boolean deleteCached(String fromUri)
	{
		// Returns false when the network is unavailable, before the cache is looked at.
		if (cache==null || fromUri==null || fromUri.length()==0 || !NetworkUtil.isAvailable())
			return false;

		if (this.isCached(fromUri))
		{
			final String filePath = this.getFilePath(fromUri);
			if (filePath!=null && filePath.length()>0)
			{
				// An existing file is deleted in a background task whose callback holds the URI
				// and path. If the file is already gone, the item is unflagged and set READY
				// directly.
				if (new File(filePath).exists())
				{
					new CallbackTask(new CachedFileCallback(this, fromUri, filePath)).execute(filePath);
				}
				else
				{
					this.setItemFlag(fromUri, false);
					this.setItemStatus(fromUri, DownloadStatus.READY);
				}
			}
			// Returns true for any cached item, even when its path is empty and nothing was done.
			return true;
		}
		return false;
	}

	@Override
	public String getCachePath()
	{
		if (this.cache!=null)
			return this.cache.getCachePath();
		return "";
	}

	@Override
	public boolean hasItem(String fromUri)
	{
		if (cache!=null)
			return this.cache.hasItem(fromUri);
		return false;
	}

	void broadcastDownloading(final String fromUri, String toPath)
	{
		// Every broadcast below is an implicit intent carrying an AudioCache action and
		// CATEGORY_DEFAULT, sent with sendBroadcast.
		final Intent i = new Intent();
		i.setAction(AUDIO_CACHE_DOWNLOADING_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AUDIO_CACHE_FROM_URI_EXTRA, fromUri);
		i.putExtra(AUDIO_CACHE_TO_PATH_EXTRA, toPath);
		sendBroadcast(i);
	}

	void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay)
	{
		final Intent i = new Intent();
		i.setAction(AUDIO_CACHE_DOWNLOADED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AUDIO_CACHE_FROM_URI_EXTRA, fromUri);
		i.putExtra(AUDIO_CACHE_TO_PATH_EXTRA, toPath);
		i.putExtra(AUDIO_CACHE_AUTOPLAY_EXTRA, autoplay);
		sendBroadcast(i);
	}

	void broadcastStatusChange(final String fromUri, DownloadStatus status)
	{
		final Intent i = new Intent();
		i.setAction(AUDIO_CACHE_STATUS_CHANGE_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as its enum name, and the URI goes in the FILE extra rather than
		// FROM_URI.
		i.putExtra(AUDIO_CACHE_STATUS_EXTRA, status.name());
		i.putExtra(AUDIO_CACHE_FILE_EXTRA, fromUri);
		sendBroadcast(i);
	}

	void broadcastError()
	{
		final Intent i = new Intent();
		i.setAction(AUDIO_CACHE_ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is present but empty, which sets this apart from broadcastErrorFile.
		i.putExtra(AUDIO_CACHE_FILE_EXTRA, "");
		sendBroadcast(i);
	}

	void broadcastErrorFile(String file)
	{
		final Intent i = new Intent();
		i.setAction(AUDIO_CACHE_ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AUDIO_CACHE_FILE_EXTRA, file);
		sendBroadcast(i);
	}

	void broadcastErrorMessage(String file, String errorMessage)
	{
		final Intent i = new Intent();
		i.setAction(AUDIO_CACHE_ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Same action as the other error broadcasts, with the message extra added.
		i.putExtra(AUDIO_CACHE_ERROR_MESSAGE_EXTRA, errorMessage);
		i.putExtra(AUDIO_CACHE_FILE_EXTRA, file);
		sendBroadcast(i);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		final Intent i = new Intent();
		i.setAction(AUDIO_CACHE_DELETED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AUDIO_CACHE_FROM_URI_EXTRA, fromUri);
		i.putExtra(AUDIO_CACHE_TO_PATH_EXTRA, toPath);
		sendBroadcast(i);
	}

	void broadcastSaved(String fileName)
	{
		final Intent i = new Intent();
		i.setAction(AUDIO_CACHE_SAVED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AUDIO_CACHE_FILENAME_EXTRA, fileName);
		sendBroadcast(i);
	}

	void broadcastLoaded(String fileName)
	{
		final Intent i = new Intent();
		i.setAction(AUDIO_CACHE_LOADED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AUDIO_CACHE_FILENAME_EXTRA, fileName);
		sendBroadcast(i);
	}

	void broadcastCancelled(String fileName)
	{
		final Intent i = new Intent();
		i.setAction(AUDIO_CACHE_CANCELLED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Loader and saver cancellations share this action; the file name tells them apart.
		i.putExtra(AUDIO_CACHE_FILENAME_EXTRA, fileName);
		sendBroadcast(i);
	}
}
