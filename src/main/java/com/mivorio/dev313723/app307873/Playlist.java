package com.mivorio.dev313723.app307873;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with an identity (id and owner activity), a current index,
 * repeat and shuffle modes and a play order. Indices are always list positions; the play order, a
 * permutation of them, only decides where {@link #next} and {@link #previous} go in SHUFFLE mode.
 * Built by {@link PlaylistBuilder}; it travels as the JSON form that {@link PlaylistSerializer}
 * saves.
 */
public final class Playlist implements Parcelable {
	String id = "", title = "", description = "", owner = "", settings = "";
	PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayerState playerState = PlayerState.Stopped;
	int currentIndex = -1, imageResId;
	boolean autoPlay;
	/** When the items were built; a saved copy keeps it, so its age is the age of its content. */
	long created;
	final List<AudioItem> items = new ArrayList<AudioItem>();
	private int[] order = new int[0];

	Playlist() {
	}

	Playlist(JSONObject json) throws JSONException {
		id = json.getString("id");
		title = json.optString("title");
		description = json.optString("description");
		owner = json.optString("owner");
		settings = json.optString("settings");
		loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
		shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playerState = PlayerState.valueOf(json.getString("playerState"));
		currentIndex = json.getInt("currentIndex");
		imageResId = json.optInt("imageResId");
		autoPlay = json.optBoolean("autoPlay");
		created = json.getLong("created");
		JSONArray a = json.getJSONArray("items"), o = json.getJSONArray("order");
		for (int i = 0; i < a.length(); i++) {
			items.add(new AudioItem(a.getJSONObject(i)));
		}
		order = new int[o.length()];
		for (int i = 0; i < order.length; i++) {
			order[i] = o.getInt(i);
		}
	}

	JSONObject toJson() throws JSONException {
		JSONArray a = new JSONArray(), o = new JSONArray();
		for (AudioItem item : items) {
			a.put(item.toJson());
		}
		for (int i : order()) {
			o.put(i);
		}
		return new JSONObject().put("id", id).put("title", title).put("description", description)
				.put("owner", owner).put("settings", settings).put("loadMode", loadMode.name())
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("playerState", playerState.name()).put("currentIndex", currentIndex)
				.put("imageResId", imageResId).put("autoPlay", autoPlay).put("created", created)
				.put("order", o).put("items", a);
	}

	/**
	 * True if the track-types array names a podcast feed, whose items are fetched by the playlist
	 * manager's EXPAND. Missing arrays, arrays of different lengths or an unknown word give false.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		try {
			Resources res = context.getResources();
			String[] types = res.getStringArray(typesId);
			if (types.length == res.getStringArray(filesId).length) {
				for (String type : types) {
					if (PlayerType.fromName(type) == PlayerType.PODCAST) {
						return true;
					}
				}
			}
		} catch (RuntimeException e) {
			// Resources.NotFoundException or an unknown type word: not expandable
		}
		return false;
	}

	/** Called before comparing playlists; the comparisons need nothing set up, so it does nothing. */
	public static void prepare() {
	}

	public String getId() {
		return id;
	}

	public String getActivityClassName() {
		return owner;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getImageResId() {
		return imageResId;
	}

	public String getSettings() {
		return settings;
	}

	public boolean getAutoPlay() {
		return autoPlay;
	}

	/** The assets folder of the items: the id's part before '/', or "" for the assets root. */
	public String getFolder() {
		return id.substring(0, Math.max(0, id.indexOf('/')));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at list position index, or null if there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSameTrack(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The current list position, -1 if none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index >= 0 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		playerState = state;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	/** Sets the mode only; {@link #shuffle()} makes a new play order. */
	public void setShuffleMode(ShuffleMode mode) {
		shuffleMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	/** A new random play order with the current item first. The list order is left alone. */
	public void shuffle() {
		int n = items.size();
		int[] o = new int[n];
		Random random = new Random();
		for (int i = 0; i < n; i++) {
			int j = random.nextInt(i + 1);
			o[i] = o[j];
			o[j] = i;
		}
		for (int i = 0; i < n; i++) {
			if (o[i] == currentIndex) {
				o[i] = o[0];
				o[0] = currentIndex;
			}
		}
		order = o;
	}

	private int[] order() {
		if (order.length != items.size()) {
			order = new int[items.size()];
			for (int i = 0; i < order.length; i++) {
				order[i] = i;
			}
		}
		return order;
	}

	/**
	 * Moves the current index to the next item in play order (the first one if there is no current
	 * item). MANUAL ignores ONE_TRACK and at the end wraps unless repeat is OFF; AUTOMATIC stays on
	 * the item with ONE_TRACK, wraps with ALL_TRACKS and stops at the end with OFF.
	 *
	 * @return false if it did not move because the end was reached with repeat OFF, or it is empty
	 */
	public boolean next(TrackAdvanceMode mode) {
		return step(1, mode);
	}

	/** The mirror of {@code next(MANUAL)}. */
	public boolean previous() {
		return step(-1, TrackAdvanceMode.MANUAL);
	}

	private boolean step(int delta, TrackAdvanceMode mode) {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		if (mode == TrackAdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		int position = 0;
		if (isValidIndex(currentIndex)) {
			position = (shuffled ? indexIn(order(), currentIndex) : currentIndex) + delta;
		}
		if (position < 0 || position >= n) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = (position + n) % n;
		}
		currentIndex = shuffled ? order()[position] : position;
		return true;
	}

	private static int indexIn(int[] a, int value) {
		int i = 0;
		while (a[i] != value) {
			i++;
		}
		return i;
	}

	/** Same logical playlist: the same id, whatever its items. False for null. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** Another instance of the same playlist. */
	public boolean matches(Playlist other) {
		return isSamePlaylist(other) && this != other;
	}

	/** Same playlist with the same tracks in the same list order and the same current index. */
	public boolean isEqualTo(Playlist other) {
		if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** True if other already plays in this play order, so it need not be shuffled again. */
	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order(), other.order());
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

	public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
		@Override
		public Playlist createFromParcel(Parcel source) {
			try {
				return new Playlist(new JSONObject(source.readString()));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};
}
