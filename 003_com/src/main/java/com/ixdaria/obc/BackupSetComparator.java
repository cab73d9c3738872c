/*
 * Orders BackupFile entries for sorting. Files whose isTypeNonZero is false come before those
 * where it is true. Client paths are compared next, with a null path first, and the client id
 * breaks any remaining tie. A null argument, or a first argument that is not a BackupFile, gives
 * 0.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class BackupSetComparator
  implements Comparator
{
  public final int compare(Object first, Object second)
  {
    if ((first == null) || (second == null)) {
      return 0;
    }
    if ((first instanceof BackupFile))
    {
      BackupFile file1 = (BackupFile)first;
      BackupFile file2 = (BackupFile)second;
      if ((file1.isTypeNonZero()) && (!file2.isTypeNonZero())) {
        return 1;
      }
      if ((!file1.isTypeNonZero()) && (file2.isTypeNonZero())) {
        return -1;
      }
      String path1 = file1.getClientPath();
      String path2 = file2.getClientPath();
      if ((path1 == null) && (path2 != null)) {
        return -1;
      }
      if ((path1 != null) && (path2 == null)) {
        return 1;
      }
      int result = 0;
      if (path1 == null) {
        result = 0;
      } else if (SystemEnvironment.IS_WINDOWS) {
        // Paths compare case-insensitively only when SystemEnvironment.IS_WINDOWS is set. For
        // example, "C:\Data" and "c:\data" give 0 there, so the client id decides their order.
        result = path1.compareToIgnoreCase(path2);
      } else {
        result = path1.compareTo(path2);
      }
      if (result != 0) {
        return result;
      }
      return file1.getClientId().compareTo(file2.getClientId());
    }
    return 0;
  }
}
