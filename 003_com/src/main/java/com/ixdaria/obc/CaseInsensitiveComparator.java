package com.ixdaria.obc;

import java.util.Comparator;

/**
 * A <code>CaseInsensitiveComparator</code> compares two string objects use the method:
 * <pre>
 *    String s1 = " ... ";
 *    String s2 = " ... ";
 *    int value = s1.compareToIgnoreCase(s2);
 * </pre>
 */
class CaseInsensitiveComparator implements Comparator
{
  /**
   * Compares two string objects use the method:
   * <pre>
   *    String s1 = " ... ";
   *    String s2 = " ... ";
   *    int value = s1.compareToIgnoreCase(s2);
   * </pre>
   * 
   * @param o1 A string object to be compared
   * @param o2 Another string object to be compared
   * @return an integer result. A String object that is smaller than another, return negative
   * The value is returned by String.compareToIgnoreCase(); 0 if either object is null
   */
  public final int compare(Object o1, Object o2)
  {
    // A null compares equal to any value. A non-String argument raises ClassCastException at the
    // casts.
    if ((o1 == null) || (o2 == null))
      return 0;
    else
    {
      String s1 = (String)o1;
      String s2 = (String)o2;
      
      return s1.compareToIgnoreCase(s2);
    }
    
  }

}
