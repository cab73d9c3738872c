/*
 * Orders file tree entries by name in descending order, ignoring case when
 * Platform.CASE_INSENSITIVE is set, and a null on either side compares as equal. Example:
 * comparing "a" with "b" returns "b".compareTo("a"), which is positive, so "b" sorts first.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.backup.Platform;
import com.ixdaria.backup.FileTreeEntry;

import java.util.Comparator;

class ReverseNameComparator
    implements Comparator
{
  public int compare(Object a, Object b)
  {
    if (a == null || b == null)
    {
      return 0;
    }
    
    FileTreeEntry abi = (FileTreeEntry) a;
    FileTreeEntry bbi = (FileTreeEntry) b;
    
    if (Platform.CASE_INSENSITIVE)
    {
      return bbi.getName().compareToIgnoreCase(abi.getName());
    }
    else
    {
      return bbi.getName().compareTo(abi.getName());
    }
  }
}
