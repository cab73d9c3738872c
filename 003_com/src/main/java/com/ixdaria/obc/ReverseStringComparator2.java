/*
 * Comparator that sorts strings in descending order, ignoring case.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class ReverseStringComparator2 implements Comparator {

  private final RetentionPolicy owner;

  ReverseStringComparator2(RetentionPolicy owner) {
    this.owner = owner;
  }

  public final int compare(Object o1, Object o2) {
    String s1 = null;
    String s2 = null;
    // A null on either side counts as equal.
    if (o1 == null || o2 == null) return 0;
    s1 = (String) o1;
    s2 = (String) o2;
    // For example, compare("a", "B") returns a positive value, so "a" sorts after "B".
    return s2.compareToIgnoreCase(s1);  // reversed
  }
  
}
