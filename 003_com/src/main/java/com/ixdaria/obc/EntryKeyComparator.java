package com.ixdaria.obc;

import java.util.Comparator;

class EntryKeyComparator
  implements Comparator
{
  public final int compare(Object paramObject1, Object paramObject2)
  {
    if (!(paramObject1 instanceof SortedEntry))
      throw new RuntimeException("[Cache.Entry.DEFAULT_KEY_CMP.compare] o1 is not an instance of Entry");
    if (!(paramObject2 instanceof SortedEntry))
      throw new RuntimeException("[Cache.Entry.DEFAULT_KEY_CMP.compare] o2 is not an instance of Entry");
    SortedEntry localEntry1 = (SortedEntry)paramObject1;
    SortedEntry localEntry2 = (SortedEntry)paramObject2;
    Comparable localComparable1 = SortedEntry.keyOf(localEntry1);
    Comparable localComparable2 = SortedEntry.keyOf(localEntry2);
    if (localComparable1 == null)
      return localComparable2 == null ? 0 : -1;
    return localComparable2 == null ? 1 : localComparable1.compareTo(localComparable2);
  }
}
