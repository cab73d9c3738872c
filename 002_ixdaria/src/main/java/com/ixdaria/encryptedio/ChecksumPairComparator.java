/*
 * Orders ChecksumPair objects by key, then by hash bytes as signed values, then by size; offset is
 * never compared.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class ChecksumPairComparator implements Comparator {

  public int compare(Object o1, Object o2)
  {
    // Null or non-ChecksumPair arguments are rejected with a RuntimeException rather than ordered.
    if (o1 == null) {
      throw new RuntimeException("[ChecksumPair.COMPARATOR.compare] o1 cannot be null");
    }
    
    if (o2 == null) {
      throw new RuntimeException("[ChecksumPair.COMPARATOR.compare] o2 cannot be null");
    }
    
    if ((o1 instanceof ChecksumPair) == false) {
      throw new RuntimeException("[ChecksumPair.COMPARATOR.compare] o1 is not an instance of ChecksumPair");
    }
    
    if ((o2 instanceof ChecksumPair) == false) {
      throw new RuntimeException("[ChecksumPair.COMPARATOR.compare] o2 is not an instance of ChecksumPair");
    }
    
    ChecksumPair pair1 = (ChecksumPair)o1;
    ChecksumPair pair2 = (ChecksumPair)o2;
    
    long a = pair1.getKey();
    long b = pair2.getKey();
    
    if (a != b) {
      boolean isDiffKeyType = false;
      if ((pair1 instanceof IntChecksumPair) && (pair2 instanceof LongChecksumPair)) {
        isDiffKeyType = true;
      }
      else if ((pair1 instanceof LongChecksumPair) && (pair2 instanceof IntChecksumPair)) {
        isDiffKeyType = true;
      }
      // Between an int and a long pair only the truncated int keys decide. If those match, as for
      // long 0x100000007 against int 7, the order falls through to the hash.
      if (isDiffKeyType) {
        int iA = (int)a;
        int iB = (int)b;
        if (iA < iB) return -1; 
        if (iA > iB) return 1;
      }
      else {
        if (a < b) return -1;
        if (a > b) return 1;
      }
    }
    // The loop runs over pair1's hash length and compares signed bytes, so 0x80 sorts below 0x7f.
    for (int i = 0; i < pair1.hash.length; i++)
    {
      if (pair1.hash[i] < pair2.hash[i]) return -1;
      if (pair1.hash[i] > pair2.hash[i]) return 1;
    }
    if (pair1.size < pair2.size) return -1;
    if (pair1.size > pair2.size) return 1;
    return 0;
  }
}
