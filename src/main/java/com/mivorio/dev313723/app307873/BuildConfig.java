package com.mivorio.dev313723.app307873;

/** Build flags (plain source: the Maven build does not generate one). */
public final class BuildConfig {
    /** Release build: the playlist manager's verbose logging stays off. */
    public static final boolean DEBUG = false;
}
