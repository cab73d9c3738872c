/*
 * Orders SortableEntry objects by the key from SortableEntry.getKeyOf, placing null keys first and
 * delegating to compareTo otherwise.
 */
package com.ixdaria.backup;

import java.util.Comparator;

/**
	Compares two entries by their comparable keys.  A null key
	sorts before any non-null key.
 */
class EntryKeyComparator implements Comparator {
	public final int compare(Object o1, Object o2){
		// Any argument that is not a SortableEntry, including null, raises a RuntimeException
		// instead of being ordered.
		if(!(o1 instanceof SortableEntry)) throw new RuntimeException(
				  "[Cache.Entry.DEFAULT_KEY_CMP.compare] o1 is not an instance of Entry");
		if(!(o2 instanceof SortableEntry)) throw new RuntimeException(
				  "[Cache.Entry.DEFAULT_KEY_CMP.compare] o2 is not an instance of Entry");

		SortableEntry e1 = (SortableEntry)o1,
				  e2 = (SortableEntry)o2;

		Comparable k1 = SortableEntry.getKeyOf(e1),
				  k2 = SortableEntry.getKeyOf(e2);

		// Example: a null key against key "a" returns -1, "a" against null returns 1, and two null
		// keys compare equal.
		if(k1 == null)
			if(k2 == null) return 0;
			else return -1;
		else
			if(k2 == null) return 1;
			else return k1.compareTo(k2);
	}
}
