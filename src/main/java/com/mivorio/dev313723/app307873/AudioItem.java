package com.mivorio.dev313723.app307873;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Its URI is an asset file name (in the playlist's folder), an http URL of
 * an audio file, of a live stream or of a podcast feed. It travels as its JSON form, the one the saved playlist holds.
 */
public final class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.REMOTE, "", "", "");

	private final String uri, title, description, artist, album, year;
	private final PlayerType type;

	AudioItem(String uri, String title, String description, PlayerType type, String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	AudioItem(JSONObject json) throws JSONException {
		this(json.getString("uri"), json.optString("title"), json.optString("description"),
				PlayerType.valueOf(json.getString("type")), json.optString("artist"), json.optString("album"),
				json.optString("year"));
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("uri", uri).put("title", title).put("description", description)
				.put("type", type.name()).put("artist", artist).put("album", album).put("year", year);
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public String getUri() {
		return uri;
	}

	/** The cache key: the URI that is downloaded. */
	public String getKey() {
		return uri;
	}

	public PlayerType getTrackType() {
		return type;
	}

	/** A live SHOUTcast-style stream. */
	public boolean isShoutcast() {
		return type.isLive();
	}

	public boolean isAsset() {
		return type == PlayerType.ASSET;
	}

	/** A remote audio file, which may be cached. */
	public boolean isDownloadable() {
		return type == PlayerType.REMOTE;
	}

	public DownloadPolicy getDownloadPolicy() {
		return isDownloadable() ? DownloadPolicy.ENABLED : DownloadPolicy.DISABLED;
	}

	/** Same URI and title; false if either is null. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri.equals(b.uri) && a.title.equals(b.title);
	}

	/** The shared item that stands for "no item". */
	public static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(toJson().toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			try {
				return new AudioItem(new JSONObject(source.readString()));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
