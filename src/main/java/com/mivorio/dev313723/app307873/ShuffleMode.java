package com.mivorio.dev313723.app307873;

/** Order in which a playlist plays: list order, or its shuffled play order. Stored by name. */
public enum ShuffleMode {
	SEQUENTIAL, SHUFFLE
}
