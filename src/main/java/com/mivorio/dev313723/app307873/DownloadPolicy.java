package com.mivorio.dev313723.app307873;

/** Whether an item may be downloaded into the cache. */
public enum DownloadPolicy {
	ENABLED, DISABLED;

	public boolean isDisabled() {
		return this == DISABLED;
	}
}
