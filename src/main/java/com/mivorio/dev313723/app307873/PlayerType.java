package com.mivorio.dev313723.app307873;

import java.util.Locale;

/**
 * The kind of source of an item, and of the player: the words of the track-type arrays. An asset
 * is a file in assets/<folder>/, remote an http audio file, stream a live SHOUTcast-style stream,
 * podcast an RSS feed whose enclosures become remote items.
 */
public enum PlayerType {
	STREAM, ASSET, REMOTE, PODCAST;

	/** A live stream: no duration, no download, no ringtone. */
	public boolean isLive() {
		return this == STREAM;
	}

	/** The type named by a track-type word, e.g. "podcast". */
	public static PlayerType fromName(String word) {
		return valueOf(word.trim().toUpperCase(Locale.US));
	}
}
