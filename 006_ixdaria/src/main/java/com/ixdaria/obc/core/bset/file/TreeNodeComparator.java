package com.ixdaria.obc.core.bset.file;

import com.ixdaria.backup.Platform;
import com.ixdaria.backup.FileTreeEntry;

import java.util.Comparator;

class TreeNodeComparator
    implements Comparator
{
  /*
   * Orders by name; on equal names, an entry flagged by isDirectory() or
   * isLink() comes first.
   */
  public int compare(Object a, Object b)
  {
    // A null on either side counts as equal to anything.
    if (a == null || b == null)
    {
      return 0;
    }

    FileTreeEntry abi = (FileTreeEntry) a;
    FileTreeEntry bbi = (FileTreeEntry) b;

    int name;
    if (Platform.CASE_INSENSITIVE)
    {
      name = abi.getName().compareToIgnoreCase(bbi
          .getName());
    }
    else
    {
      name = abi.getName().compareTo(bbi.getName());
    }

    if (name != 0)
    {
      return name;
    }

    // Reached only on equal names. When both entries are directories or
    // links, or neither is, they count as equal.
    boolean aFlagged = abi.isDirectory()
        || abi.isLink();
    boolean bFlagged = bbi.isDirectory()
        || bbi.isLink();
    if (aFlagged && !bFlagged)
    {
      return -1;
    }
    if (bFlagged && !aFlagged)
    {
      return 1;
    }

    return name;
  }
}
