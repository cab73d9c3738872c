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

      String name1 = snull;
      String name2 = snull;

      name1 = ((VddkChainEntry) o1).name;
      name2 = ((VddkChainEntry) o2).name;

      return name1.compareTo(name2);
    }
    catch (Exception e) {
      return 0;
    }
  }
}
