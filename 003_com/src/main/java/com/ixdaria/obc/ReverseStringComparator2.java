package com.ixdaria.obc;

import java.util.Comparator;

/**
 * Orders strings in descending order, ignoring case.
 */
class ReverseStringComparator2 implements Comparator {

  private final RetentionPolicy owner;

  ReverseStringComparator2(RetentionPolicy owner) {
    this.owner = owner;
  }

  public final int compare(Object obj1, Object obj2) {
    String str1 = null;
    String str2 = null;
    // A null on either side counts as equal; a value that is not a String throws
    // ClassCastException.
    if (obj1 == null || obj2 == null) return 0;
    str1 = (String) obj1;
    str2 = (String) obj2;
    return str2.compareToIgnoreCase(str1);  // reversed
  }
  
}
