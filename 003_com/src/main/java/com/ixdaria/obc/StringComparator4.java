package com.ixdaria.obc;

import java.util.Comparator;

/**
 * Compares objects as Strings in natural order; any pair containing a null compares as equal.
 */
class StringComparator4 implements Comparator {
  private final BackupListScanner owner;

  StringComparator4(BackupListScanner owner) {
    this.owner = owner;
  }

  public final int compare(Object a, Object b) {
    return a == null || b == null ? 0 : ((String)a).compareTo((String)b);
  }
}
