package com.ixdaria.encryptedio;

import java.util.Comparator;

/**
 * Comparator for sorting the time labels of the backup set.
 */
class ReverseNameComparator implements Comparator {
  /**
   * Descending by key, ignoring case, so later times come first. A null operand compares equal.
   */
  public int compare(Object o1, Object o2) {
    if (o1 != null && o2 != null) {
      StringPair i1 = (StringPair)o1;
      StringPair i2 = (StringPair)o2;
      String s1 = i1.getKey();
      String s2 = i2.getKey();
      return s2.compareToIgnoreCase(s1);
    }
    return 0;
  }
}
