package com.mivorio.dev313723.app307873;

/** State of a PlaylistBuilder or PlaylistSerializer job. */
public enum TaskState {
	PENDING, RUNNING, FINISHED, CANCELLED
}
