/*
 * Holds label, value, extra and detail strings plus an item list for an owner; the strings start
 * empty and the list starts empty, not null.
 */
package com.mivorio.dev313723.app307873;

import java.util.ArrayList;
import java.util.List;

final class ListEntry {
    final ListEntryOwner owner;
    String label;
    String value;
    String extra;
    String detail;
    List items;

	private ListEntry(ListEntryOwner owner)
    {
		this.owner = owner;
        label = "";
        value = "";
        extra = "";
        detail = "";
        items = new ArrayList();
    }
	/**
	 * The byte argument is ignored; this delegates to the private constructor.
	 */
	ListEntry(ListEntryOwner owner, byte b)
    {
		this(owner);
	}
}
