/*
 * Orders FileEntry objects with non-file entries ahead of files, then by full path ignoring case,
 * so folder "b" sorts before file "a"; a null argument makes the pair compare equal.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class FileFirstPathComparator implements Comparator {
  public int compare(Object o1, Object o2) {
    if (o1 != null && o2 != null) {
      FileEntry f1 = (FileEntry)o1;
      FileEntry f2 = (FileEntry)o2;
      if (f1.isFile()) {
                if (! f2.isFile()) {
                    return 1;
                }
            } else {
                if (f2.isFile()) {
                    return -1;
                }
            }
                return f1.getFullPath().compareToIgnoreCase(f2.getFullPath());
    }
    return 0;
  }
}
