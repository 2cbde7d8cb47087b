package com.mivorio.dev313723.app307873;

/**
 * Who moves a playlist on: the user (Prev/Next, ignores ONE_TRACK) or the player at the end of a
 * track.
 */
public enum TrackAdvanceMode {
	MANUAL, AUTOMATIC
}
