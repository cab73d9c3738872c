package com.ixdaria.afc.vmware.vddk;

import java.util.Comparator;

/**
 * Orders VddkChainEntry objects by name.
 */
class VddkEntryComparator implements Comparator {
  /**
   * Compares the names of two VddkChainEntry objects.
   * 
   * @param o1 the first object to be compared.
   * @param o2 the second object to be compared.
   * @return the result of comparing the names; 0 if either argument is not a VddkChainEntry or
   *         the comparison fails.
   */
  public int compare(Object o1, Object o2) {
    try {
      String snull = "";

      if (!(o1 instanceof VddkChainEntry))
        return 0;

      if (!(o2 instanceof VddkChainEntry))
        return 0;

      String s1 = snull;
      String s2 = snull;

      s1 = ((VddkChainEntry) o1).name;
      s2 = ((VddkChainEntry) o2).name;

      int ires = s1.compareTo(s2);
      return ires;
    }
    catch (Exception e) {
      return 0;
    }
  }
}
