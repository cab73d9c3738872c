package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An abstract class for map implementation with LinkedEntry. All the Access-Ordered
 * Methods used LinkedEntry.
 *
 */
public abstract class AbstractLinkedMap implements CheckableItem {
  /**
   * A list of nodes, sorted by key. Those method of insertion and deletion should be use carefully as it affect the meaning of the
   * node all together.
   * <strong>
   * All access to this reference must be protected by a lock of this class instance.
   * </strong>
   */
  protected SortedList nodes;
  /**
   * A sentinel for map
   * <strong>
   * All access to this reference must be protected by a lock of this class instance.
   * </strong>
   */
  protected LinkedEntry sentinel;

  /**
   * The size is handed to SortedList. The sentinel links to itself so that an empty recency list
   * needs no null checks.
   */
  public AbstractLinkedMap(int size) {
    nodes = new SortedList(null, SortableEntry.comparator, size);
    sentinel =
        new LinkedEntry(null, null, null, null);
    sentinel.prev = sentinel.next =
        sentinel;
  }

  public final Iterator iterator(final boolean forward) {
    return new RecordIterator(this, forward);
  }

  public final synchronized Object get(final Comparable key) {
    /* Try to find the node */
    final LinkedEntry v = findNode(key);
    if (v == null)
      return null;
    /* Access the value, move it to the front */
    moveToFront(v);
    return v.getValue();
  }

  /**
   * Looks up the key in a few recent nodes first, then by binary search, and replaces the value in
   * place if the key is found. A new key is inserted in sorted order and moved to the front. If
   * isChecked was true before the insert, the least recently used node is removed and returned;
   * otherwise the method returns null.
   */
  public final synchronized Map.Entry put(Comparable key, Object value) {
    /* Find a key in last 16 older before doing the binary search */
    LinkedEntry v = findRecentNode(key);
    if (v != null) {
      /* Hit at near */
      v.setValue(value);
      moveToFront(v);
      return null;
    }
    /* Find a key using binary search */
    v = new LinkedEntry(key, null);
    /* Create a phantom node, find existing node */
    final int pos = nodes.findIndex(v);
    if (pos >= 0) {
      /* Hit value , replace and send it to front */
      v = (LinkedEntry) nodes.get(pos);
      v.setValue(value);
      moveToFront(v);
      return null;
    }

    /*
     * Add a new node, where -pos - 1 is the insertion point.
     * If list size > max size , remove the least used
     */
    final boolean tooMuch = isChecked();
    int p = -pos - 1;
    v = new LinkedEntry(key, value);
    /*
     * Add to the sorted position
     */
    nodes.add(p, v);
    /* Put at front */
    moveToFront(v);
    /* Try to make space */
    if (!tooMuch)
      return null;
    // The least recent node sits just before the sentinel.
    v = sentinel.prev;
    if (v != sentinel)
      removeNode(v);
    return v;
  }

  /**
   * Remove a node with specified key.
   *
   * @param key
   * The key used.
   * @return Previous value.
   */
  public final synchronized Object remove(Comparable key) {
    return removeNode(findNode(key));
  }

  /**
   * Returns the entry set.
   */
  public final synchronized Set entrySet() {
    return entries(true);
  }

  /**
   * Return the whole table entries.
   *
   * @param how
   * true then from newer to older direction; otherwise, older to newer direction.
   */
  public final synchronized LinkedHashSet entries(final boolean how) {
    /* Get all nodes */
    LinkedHashSet vs = new LinkedHashSet(nodes.size());
    // Copies are built with the key cast to String, so any non-String key throws
    // ClassCastException here.
    LinkedEntry e;
    if (how) {
      e = sentinel.next;
      while (e != sentinel) {
        vs.add(new LinkedEntry(
            (String) e.getKey(), e.getValue()));
        e = e.next;
      }
    }
    else {
      e = sentinel.prev;
      while (e != sentinel) {
        vs.add(new LinkedEntry(
            (String) e.getKey(), e.getValue()));
        e = e.prev;
      }
    }
    return vs;
  }

  /**
   * Get the entry that newer than specified time
   *
   * @param time
   * the time
   * @return a list of LinkedEntry instance
   */
  public final synchronized List getEntriesNewerThan(long time) {
    /* Get last */
    List vs = new ArrayList(nodes.size());
    // Walks newest first and stops at the first entry older than time. This relies on timestamps
    // decreasing along the list.
    LinkedEntry v = sentinel.next;
    while (v != sentinel) {
      if (v.getTimestamp() < time)
        break;
      vs.add(v);
      v = v.next;
    }
    return vs;
  }

  public final synchronized void clear() {
    // Each node's links are cut so that nodes held elsewhere no longer reach the list.
    LinkedEntry v = sentinel.next, n;
    while (v != sentinel) {
      n = v.next;
      v.prev = v.next = null;
      v = n;
    }
    sentinel.prev = sentinel.next = sentinel;
    nodes.clear();
  }

  public final synchronized int size() {
    return nodes.size();
  }

  /**
   * Move node to the front.
   *
   * @param n
   * The node
   */
  public final void moveToFront(final LinkedEntry n) {
    if (n == null)
      return;
    if (n == sentinel.next) {
      /* Latest */
      n.updateTimestamp();
      /* Update time stamp */
      return;
    }
    n.unlink();
    sentinel.linkAfter(n);
  }

  /*
   * @see java.lang.Object#finalize()
   */
  protected final void finalize() {
    clear();
  }

  /**
   * Remove a given node.
   *
   * @param v
   * The node
   * @return Previous value.
   */
  private final Object removeNode(LinkedEntry v) {
    if (v == null)
      return null;
    v.unlink();
    nodes.remove(v);
    return v.getValue();
  }

  /**
   * Find a node with specified key quickly.
   *
   * @param k
   * The key used.
   * @return The node found.
   */
  private final LinkedEntry findNode(Comparable k) {
    /*
     * Try to match up to the last 16 before doing the binary search.
     */
    final LinkedEntry v = findRecentNode(k);
    if (v != null)
      return v;
    LinkedEntry x = new LinkedEntry(k, null);
    /* Create a phantom node, find existing node */
    final int p = nodes.findIndex(x);
    if (p >= 0) /* Hit value */
      return (LinkedEntry) nodes.get(p);
    else
      return null;
  }

  /**
   * Find the recently used k in older direction cache.
   *
   * @param k
   * The key to find.
   * @return a node if found otherwise null.
   */
  private final LinkedEntry findRecentNode(final Object k) {
    /*
     * Try to match up to the last 16 before doing the binary search; the number checked grows with
     * the size of the map.
     */
    int m = Math.min(Math.max(2, nodes.size() >> 10), 16);
    LinkedEntry x = sentinel.next;
    while (x != sentinel && m-- > 0) {
      if (x.getKey().equals(k))
        return x;
      x = x.next;
    }
    return null;
  }

  /**
   * Removes a node of the given map through its private removal method.
   *
   * @param m
   * The collection.
   * @param v
   * The node.
   * @return The data.
   */
  static final Object removeNodeOf(AbstractLinkedMap m, LinkedEntry v) {
    return m.removeNode(v);
  }
}
