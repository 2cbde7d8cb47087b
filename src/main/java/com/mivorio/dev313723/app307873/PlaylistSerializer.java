package com.mivorio.dev313723.app307873;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Saves one playlist to a file in the context's private files, and loads it in two steps. The
 * file holds two lines of JSON: a header {timestamp, playlistId} and the playlist. {@link #load}
 * reads only the header, so that a stale file can be rejected before {@link #readPlaylist} reads
 * the playlist. The timestamp is the playlist's build time, so saving it again does not make it
 * fresh.
 */
public class PlaylistSerializer {
	/** Set to CANCELLED by a playlist manager from the main thread. */
	public volatile TaskState state = TaskState.PENDING;
	public String playlistId;
	public long timestamp;
	private Playlist playlist;
	private String filename;
	private boolean error;

	/** A serializer that loads. */
	public PlaylistSerializer() {
	}

	/** A serializer that saves the playlist. */
	public PlaylistSerializer(Playlist playlist) {
		this.playlist = playlist;
		playlistId = playlist.getId();
		timestamp = playlist.created;
	}

	/**
	 * Reads the header of the file into {@link #timestamp} and {@link #playlistId}. Malformed
	 * content sets {@link #hasError()} instead of throwing.
	 *
	 * @throws java.io.FileNotFoundException if there is no such file
	 */
	public void load(Context context, String filename) throws IOException {
		this.filename = filename;
		if (!isCancelled()) {
			try {
				JSONObject header = new JSONObject(String.valueOf(readLine(context, 0)));
				playlistId = header.getString("playlistId");
				timestamp = header.getLong("timestamp");
			} catch (JSONException e) {
				error = true;
			}
		}
	}

	/** The playlist of the file {@link #load} read the header of. */
	public Playlist readPlaylist(Context context) throws IOException {
		try {
			return new Playlist(new JSONObject(String.valueOf(readLine(context, 1))));
		} catch (JSONException | RuntimeException e) {
			throw new IOException("Bad playlist in " + filename, e);
		}
	}

	private String readLine(Context context, int number) throws IOException {
		run();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
			String line = in.readLine();
			for (int i = 0; i < number; i++) {
				line = in.readLine();
			}
			return line;
		} finally {
			finish();
		}
	}

	/** Writes the header and the playlist to the file. */
	public void save(Context context, String filename) throws IOException {
		run();
		try {
			String text = new JSONObject().put("timestamp", timestamp).put("playlistId", playlistId) + "\n"
					+ playlist.toJson() + "\n";
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text.getBytes("UTF-8"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			finish();
		}
	}

	private void run() {
		if (!isCancelled()) {
			state = TaskState.RUNNING;
		}
	}

	private void finish() {
		if (!isCancelled()) {
			state = TaskState.FINISHED;
		}
	}

	public boolean hasError() {
		return error;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}
}
