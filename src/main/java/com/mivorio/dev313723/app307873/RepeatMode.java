package com.mivorio.dev313723.app307873;

/** What a playlist does at the end of a track or of the list. Stored by name. */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
