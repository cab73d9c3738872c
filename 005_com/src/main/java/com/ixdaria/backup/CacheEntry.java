package com.ixdaria.backup;

import java.util.Comparator;
import java.util.Map;

/**
 * <b>CacheEntry</b> is a simply class that stores a (key, value) pair.
 * <p>
 * It supports a default comparator called KEY_COMPARATOR, which compares 2 
 * entries by comparing their keys. The 2 entries are considered <i>equal</i> 
 * if they have the same key.
 * </p>
 *
 * @see Map.Entry
 */
public abstract class CacheEntry
  implements Map.Entry {

  /**
   * One comparator shared by all entries. Equality and ordering look only at keys, never at
   * values.
   */
  public final static Comparator KEY_COMPARATOR
    = new EntryKeyComparator();

  private Comparable key;
  private Object value;

  /**
   * Creates a <code>CacheEntry<code> object with the specified (key, value).
   *
   * @param key		specified key
   * @param value	value for the key
   */
  public CacheEntry(Comparable key, Object value) {
    this.key = key;
    this.value = value;
  }

  /**
   * Gets the key for this entry. 
   *
   * @return	the key for this entry
   */
  public final Object getKey() {
    // Returned as Object to satisfy Map.Entry. Comparators read the Comparable form through
    // keyOf().
    return (Object)key;
  }

  /**
   * Gets the value of this entry.
   *
   * @return	the value stored with the key
   */
  public final Object getValue() {
    return value;
  }

  /**
   * Replaces the associated value of this entry with the specified value.
   * The old value is returned.
   *
   * @param v	specified value to set
   *
   * @return	the old value of this entry
   */
  public final Object setValue(Object v) {
    // Returns the value being replaced, which may be null.
    Object old = value;
    value = v;
    return old;
  }

  /**
   * Checks if 2 <code>Entry</code> objects are equal by comparing their keys.
   *
   * @param o	Entry object to be checked
   *
   * @return	<code>true</code> if 2 objects have the same key. 
   *		<code>false</code> if the keys are different or if the specified
   *		object is not an instance of <code>Entry</code>.
   */  
  public final boolean equals(Object o) {
    if(o instanceof CacheEntry) {
      // Two entries with equal keys are equal even when their values differ. Two null keys also
      // count as equal.
      return (KEY_COMPARATOR.compare(this, o) == 0);
    } else return false;
  }

  /**
   * Gets the key of the entry.
   *
   * @param entry	the <code>Entry</code> this returns its key.
   *
   * @return	the key of the entry specified
   */
  static final Comparable keyOf(CacheEntry entry) {
    // Package-level access to the raw key for EntryKeyComparator.
    return entry.key;
  }
}
