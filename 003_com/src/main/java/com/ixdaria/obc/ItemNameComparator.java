/*
 * Orders IndexedNode entries by their BackupFile: type-zero items come first, then items sort by
 * path, then type-zero items put current before not-current and sort by client id descending, and
 * finally backup job and relative directory sort descending.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class ItemNameComparator implements Comparator {
  public final int compare(Object aObj, Object bObj) {
    final IndexedNode a = (IndexedNode)aObj,
            b = (IndexedNode)bObj;

    final BackupFile aFile = a.getItem(),
            bFile = b.getItem();
    int diff = 0;

    if (!(aFile.isTypeZero() && bFile.isTypeZero() || aFile.isTypeNonZero() && bFile.isTypeNonZero()))
      return aFile.isTypeZero() ? -1 : 1;

    String aPath = aFile.getDecodedPath();
    // An empty decoded path falls back to the client path, so undecoded items still sort by a
    // name.
    if (aPath.length() == 0)
      aPath = aFile.getClientPath();

    String bPath = bFile.getDecodedPath();
    if (bPath.length() == 0)
      bPath = bFile.getClientPath();

    diff = aPath.compareTo(bPath);

    if (diff != 0)
      return diff;

    if (aFile.isTypeZero()) {
      if (aFile.isNotCurrent() && !bFile.isNotCurrent())
        return 1;
      if (!aFile.isNotCurrent() && bFile.isNotCurrent())
        return -1;

      // The arguments are swapped here, so client ids sort in descending order.
      if (!aFile.getClientId().equals(bFile.getClientId()))
        return bFile.getClientId().compareTo(aFile.getClientId());
    }

    // The arguments are swapped again, so later backup jobs sort first; the relative directory
    // breaks ties only when both values are non-null.
    diff = bFile.getBackupJob().compareTo(aFile.getBackupJob());
    if (diff == 0 && aFile.getRelativeDir() != null && bFile.getRelativeDir() != null)
      return bFile.getRelativeDir().compareTo(aFile.getRelativeDir());
    else
      return diff;
  }
}
