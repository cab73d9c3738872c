/*
 * Orders SortedEntry objects by their Comparable keys, placing null keys first.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class EntryKeyComparator
  implements Comparator
{
  public final int compare(Object o1, Object o2)
  {
    // An argument of any other type raises a RuntimeException naming which argument was wrong.
    if (!(o1 instanceof SortedEntry))
      throw new RuntimeException("[Cache.Entry.DEFAULT_KEY_CMP.compare] o1 is not an instance of Entry");
    if (!(o2 instanceof SortedEntry))
      throw new RuntimeException("[Cache.Entry.DEFAULT_KEY_CMP.compare] o2 is not an instance of Entry");
    SortedEntry entry1 = (SortedEntry)o1;
    SortedEntry entry2 = (SortedEntry)o2;
    Comparable key1 = SortedEntry.keyOf(entry1);
    Comparable key2 = SortedEntry.keyOf(entry2);
    // Two null keys compare equal, and a null key sorts before any non-null one. Otherwise the
    // keys' own compareTo decides.
    if (key1 == null)
      return key2 == null ? 0 : -1;
    return key2 == null ? 1 : key1.compareTo(key2);
  }
}
