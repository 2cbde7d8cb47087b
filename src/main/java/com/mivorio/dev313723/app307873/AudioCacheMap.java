/*
 * Holds the audio cache in memory as a map from remote URI to CacheItem, serving both as the
 * CacheStore and as its Parcelable form. Each setter creates a missing item through item(),
 * changes one field and then calls changed(), which hands the listener the item's current status.
 * Reads of an unknown URI fall back to the shared empty CacheItem without storing it.
 * writeToParcel and CREATOR must keep the same layout: a leading count, then five values per entry
 * in a fixed order.
 */
package com.mivorio.dev313723.app307873;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The live audio cache: remote URI -> CacheItem. Parcelled whole to AudioCacheSaver and back from
 * AudioCacheLoader. The listener is told after every change and is not parcelled.
 */
public final class AudioCacheMap implements CacheStore, Parcelable
{
	/** A sentinel, never used as a live cache. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Stores a fresh item on first use, so the setters and CREATOR always work on an entry held in
	 * the map.
	 */
	private CacheItem item(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
			items.put(fromUri, item = new CacheItem());
		return item;
	}

	/**
	 * Runs inside the synchronized setters, so the listener is called while this map's lock is
	 * held.
	 */
	private void changed(String fromUri)
	{
		if (listener != null)
			listener.onItemChanged(fromUri, getStatus(fromUri));
	}

	@Override
	public synchronized boolean hasItem(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized CacheItem getItem(String fromUri)
	{
		// An unknown URI yields the shared empty item, with status NONE and cached false, and adds
		// no entry.
		return hasItem(fromUri) ? items.get(fromUri) : CacheItem.empty();
	}

	@Override
	public DownloadStatus getStatus(String fromUri)
	{
		return getItem(fromUri).status;
	}

	@Override
	public boolean isCached(String fromUri)
	{
		return getItem(fromUri).cached;
	}

	@Override
	public String getFilePath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	/** The last path segment made file-safe, behind a hash of the whole URI. */
	@Override
	public String getLocalName(String fromUri)
	{
		// The hex hash of the whole URI keeps equal file names from different URIs apart; for a
		// URI ending in "a b.mp3", the name becomes that hash, "_" and "a_b.mp3". A URI ending in
		// '/' leaves only the hash and "_".
		return Integer.toHexString(fromUri.hashCode()) + "_"
				+ fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	@Override
	public String createFilePath(String fromUri)
	{
		return getCachePath() + "/" + getLocalName(fromUri);
	}

	@Override
	public String getCachePath()
	{
		// AppHooks.attach must have run first, since the context comes from there.
		return new File(AppHooks.context.getCacheDir(), "audio").getPath();
	}

	@Override
	public synchronized void setItemFlag(String fromUri, boolean flag)
	{
		item(fromUri).cached = flag;
		changed(fromUri);
	}

	@Override
	public synchronized void setItemPath(String fromUri, String toPath)
	{
		item(fromUri).path = toPath;
		changed(fromUri);
	}

	@Override
	public synchronized void setItemStatus(String fromUri, DownloadStatus status)
	{
		item(fromUri).status = status;
		changed(fromUri);
	}

	@Override
	public synchronized void setItemProgressStatus(String fromUri, int progress, DownloadStatus status)
	{
		item(fromUri).progress = progress;
		// The status goes through setItemStatus, so the listener hears once for both changes.
		setItemStatus(fromUri, status);
	}

	@Override
	public synchronized void setItemProgress(String fromUri, int progress)
	{
		item(fromUri).progress = progress;
		changed(fromUri);
	}

	@Override
	public synchronized void setCacheListener(CacheListener cacheListener)
	{
		listener = cacheListener;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags)
	{
		// The count comes first so CREATOR knows how many entries to read back.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.path);
			out.writeInt(item.cached ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			// Reads each entry in the order writeToParcel wrote it; a status name missing from
			// DownloadStatus makes valueOf throw. The new map has no listener, so nothing is told
			// while it fills.
			for (int n = in.readInt(); n > 0; n--)
			{
				CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.cached = in.readInt() != 0;
				item.status = DownloadStatus.valueOf(in.readString());
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
