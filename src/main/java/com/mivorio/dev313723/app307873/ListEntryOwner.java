package com.mivorio.dev313723.app307873;

/** Marker type for the owner a {@link ListEntry} belongs to. */
interface ListEntryOwner {
}
