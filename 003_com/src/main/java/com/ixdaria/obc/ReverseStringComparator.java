package com.ixdaria.obc;

import java.util.Comparator;

/**
 * Sorts strings descending; a null on either side counts as equal.
 */
class ReverseStringComparator
  implements Comparator
{
  public final int compare( Object o1, Object o2 )
  {  
    if ( o1 == null || o2 == null  )
      return 0;
    
    // Swapping to reversed the order.
    String s1 = (String) o1; // get the first string
    String s2 = (String) o2; // get the other string
    return s2.compareTo( s1 );
  }
}
