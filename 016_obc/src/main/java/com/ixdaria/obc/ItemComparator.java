/*
 * Sorts BackupFileInfo items with files before folders, then by name, compared case-insensitively
 * on Windows, then by sort key. Either argument being null, or a first argument of another type,
 * counts as equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class ItemComparator
    implements
    Comparator {

  public final int compare(Object o1, Object o2) {
    if (o1 == null || o2 == null) { return 0; }

    if (o1 instanceof BackupFileInfo) {
      BackupFileInfo f1 = (BackupFileInfo) o1;
      BackupFileInfo f2 = (BackupFileInfo) o2;
      if (f1.isFolder() && !f2.isFolder()) { return 1; }
      if (!f1.isFolder() && f2.isFolder()) { return -1; }

      String name1 = f1.getName();
      String name2 = f2.getName();
      // A null name sorts before a non-null one; when both are null, n stays 0 and the sort keys
      // decide.
      if (name1 == null) { if (name2 != null) { return -1; } }
      else if (name2 == null) { return 1; }
      int n = 0;
      if (name1 == null) n = 0;
      else if (Platform.isWindows) n = name1.compareToIgnoreCase(name2);
      else n = name1.compareTo(name2);
      if (n != 0) { return n; }

      return f1.getSortKey().compareTo(f2.getSortKey());
    }
    return 0;
  }
}
