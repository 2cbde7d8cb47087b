package com.mivorio.dev313723.app307873;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a {@link Playlist} from the track arrays (files, titles, descriptions, track types; see
 * {@link PlayerType}). On the UI thread {@link #setTracks(Context, int, int, int, int)} takes the
 * entries as they are; on a playlist manager's worker thread {@link #addTracks} fetches each podcast
 * feed and adds one remote item per RSS item enclosure. {@link #cancel()} may come from another
 * thread: it stops the fetch, and {@link #build()} then returns null, as it does when a feed fails.
 */
public class PlaylistBuilder {
	private static final Pattern YEAR = Pattern.compile("\\d{4}");

	private final Playlist playlist = new Playlist();
	private volatile TaskState state = TaskState.PENDING;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;
	private boolean failed;

	/** A builder on the UI thread; the owner is the given activity. */
	public PlaylistBuilder(Context context) {
		playlist.owner = context.getClass().getName();
	}

	/** A builder for a playlist manager, rebuilding the playlist with this id and owner. */
	public PlaylistBuilder(String id, String activityClassName) {
		playlist.id = id;
		playlist.owner = activityClassName;
	}

	/** The playlist id, e.g. "Audio34448/playlist_307873_313723_34448": its assets folder, a '/', a name. */
	public PlaylistBuilder setName(String name) {
		playlist.id = name;
		return this;
	}

	public String getId() {
		return playlist.id;
	}

	public PlaylistBuilder setTitle(String title) {
		playlist.title = title;
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		playlist.description = description;
		return this;
	}

	public PlaylistBuilder setOwnerClassName(String activityClassName) {
		playlist.owner = activityClassName;
		return this;
	}

	public PlaylistBuilder setLoadMode(PlaylistLoadMode mode) {
		playlist.loadMode = mode;
		return this;
	}

	/** With SHUFFLE, build() makes a shuffled play order. */
	public PlaylistBuilder setShuffleMode(ShuffleMode mode) {
		playlist.shuffleMode = mode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode mode) {
		playlist.repeatMode = mode;
		return this;
	}

	/** The current index of the built playlist. */
	public PlaylistBuilder setLastPlayedTrackIndex(int index) {
		playlist.currentIndex = index;
		return this;
	}

	public PlaylistBuilder setImageResId(int resId) {
		playlist.imageResId = resId;
		return this;
	}

	public PlaylistBuilder setAutoPlay(boolean autoPlay) {
		playlist.autoPlay = autoPlay;
		return this;
	}

	public PlaylistBuilder setSettings(String settings) {
		playlist.settings = settings;
		return this;
	}

	/** Adds one item per entry of the string arrays, without network: a podcast entry is not fetched. */
	public PlaylistBuilder setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
		Resources res = context.getResources();
		try {
			return add(res.getStringArray(filesId), res.getStringArray(titlesId), res.getStringArray(descriptionsId),
					res.getStringArray(typesId), false);
		} catch (Resources.NotFoundException e) {
			failed = true;
			return this;
		}
	}

	/** Adds the entries, fetching each podcast feed in place of its entry. Worker thread only. */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		return add(files, titles, descriptions, types, true);
	}

	private PlaylistBuilder add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
		state = TaskState.RUNNING;
		try {
			for (int i = 0; i < files.length && !cancelled; i++) {
				PlayerType type = PlayerType.fromName(at(types, i));
				if (expand && type == PlayerType.PODCAST) {
					addFeed(files[i]);
				} else {
					playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type, "", "", ""));
				}
			}
		} catch (Exception e) {
			// An unknown type word, a failed or cancelled fetch, a bad feed
			Log.w("PlaylistBuilder", e);
			failed = true;
		}
		return this;
	}

	private static String at(String[] array, int i) {
		return i < array.length ? array[i] : "";
	}

	/** Adds the enclosures of an RSS 2.0 feed; the channel title becomes their album. */
	private void addFeed(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		connection = c;
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(c.getInputStream(), null);
			String album = "", title = "", description = "", artist = "", year = "", enclosure = null;
			boolean inItem = false;
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT && !cancelled; e = p.next()) {
				String n = p.getName();
				if (e == XmlPullParser.END_TAG && "item".equals(n)) {
					if (enclosure != null) {
						playlist.items.add(new AudioItem(enclosure, title, description, PlayerType.REMOTE, artist, album, year));
					}
					inItem = false;
				} else if (e != XmlPullParser.START_TAG) {
					// text between the elements read below
				} else if ("item".equals(n)) {
					inItem = true;
					title = description = artist = year = "";
					enclosure = null;
				} else if ("enclosure".equals(n)) {
					enclosure = p.getAttributeValue(null, "url");
				} else if ("title".equals(n) && (inItem || album.isEmpty())) {
					if (inItem) {
						title = p.nextText();
					} else {
						album = p.nextText();
					}
				} else if (inItem && "description".equals(n)) {
					description = p.nextText();
				} else if (inItem && n.endsWith("author")) {
					artist = p.nextText();
				} else if (inItem && "pubDate".equals(n)) {
					Matcher m = YEAR.matcher(p.nextText());
					year = m.find() ? m.group() : "";
				}
			}
		} finally {
			connection = null;
			c.disconnect();
		}
	}

	/** The playlist, or null if it was cancelled or an entry failed. */
	public Playlist build() {
		if (cancelled || failed) {
			return null;
		}
		state = TaskState.FINISHED;
		playlist.created = System.currentTimeMillis();
		if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
		return playlist;
	}

	/** Stops the build from any thread: an open feed connection is closed. */
	public void cancel() {
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	public boolean isPending() {
		return state == TaskState.PENDING && !cancelled;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING && !cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
