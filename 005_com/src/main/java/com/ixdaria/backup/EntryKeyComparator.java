package com.ixdaria.backup;

import java.util.Comparator;

/**
 * <code>EntryKeyComparator</code> is a key comparator (implemented from 
 * Comparator) for Cache.Entry.
 *
 * @see Comparable
 */
class EntryKeyComparator 
	implements Comparator {

  /**
   * Compare the key of <code>o1</code> with the key of <code>o2</code> for 
   * order.
   *
   * @param o1 <code>Entry</code> to be checked
   * @param o2 <code>Entry</code> to be checked
   *
   * @return	<code>-1</code> if the key of <code>o1</code> is empty while
   *		the other is not, or if the key of <code>o1</code> is smaller
   *		than the key of <code>o2</code>; <code>0</code> if both are
   *		empty, or if both of them have the same key; <code>1</code> if
   *		the key of <code>o2</code> is empty while the other is not, or
   *		if the key of <code>o1</code> is greater than the key of
   *		<code>o2</code>
   *
   * @exception <code>RuntimeException</code> either <code>o1</code> or
   *	<code>o2</code> is not an instance of Cache.Entry.
   */
  public final int compare(Object o1, Object o2) {
    // Any argument that is not a CacheEntry, null included, raises a RuntimeException instead of
    // being ordered.
    if(!(o1 instanceof CacheEntry)) {
      throw new RuntimeException("[Cache.Entry.DEFAULT_KEY_CMP.compare] o1 is not an instance of Entry");
    }
    if(!(o2 instanceof CacheEntry)) {
      throw new RuntimeException("[Cache.Entry.DEFAULT_KEY_CMP.compare] o2 is not an instance of Entry");
    }

    CacheEntry e1 = (CacheEntry)o1;
    CacheEntry e2 = (CacheEntry)o2;
    Comparable k1 = CacheEntry.keyOf(e1);
    Comparable k2 = CacheEntry.keyOf(e2);

    // Null keys sort before all non-null keys, and two null keys compare equal.
    if(k1 == null) {
      return (k2 == null) ? 0 : -1;
    } else if(k2 == null) {
      return 1;
    }
    // Otherwise the sign comes from k1.compareTo(k2), so keys must be mutually comparable.
    return k1.compareTo(k2);
  }
}
