package com.mivorio.dev313723.app307873;

/** How a playlist's tracks are loaded: all at once, when it is built. */
public enum PlaylistLoadMode {
	AUTOMATIC
}
