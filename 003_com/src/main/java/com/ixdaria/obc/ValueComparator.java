/*
 * Sorts BlockEntry objects by timestamp in ascending order, and equal timestamps compare as equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class ValueComparator
        implements Comparator {
  public final int compare(Object a,
                     Object b) {
    BlockEntry aVal = (BlockEntry)a;
    BlockEntry bVal = (BlockEntry)b;

    if (aVal.getTimestamp() > bVal.getTimestamp())
      return 1;
    else if (aVal.getTimestamp() == bVal.getTimestamp())
      return 0;
    else
      return -1;
  }
}
