/*
 * Orders objects by their toString text in descending case-insensitive order, and a null on either
 * side compares as equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class ReverseStringComparator3
  implements Comparator
{

  public final int compare(Object o1, Object o2)
  {
    if ((null == o1) || (null == o2)) {
      return 0;
    }
    String s2 = o1.toString();
    String s1 = o2.toString();
    return s1.compareToIgnoreCase(s2);
  }
}
