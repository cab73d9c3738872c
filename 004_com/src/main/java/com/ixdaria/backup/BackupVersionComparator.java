/*
 * Sorts BackupFile entries by backup time, oldest first, and places an entry whose time reads
 * "Current" (in any letter case) after every dated entry.
 */
package com.ixdaria.backup;

import java.util.Comparator;
import java.util.Date;

class BackupVersionComparator
  implements Comparator
{
  private final RestoreTask table_;
  
  BackupVersionComparator(RestoreTask restoretask)
  {
    table_ = restoretask;
  }
  
  public final int compare(Object obj, Object obj1)
  {
    // If either side is null, the pair compares as equal rather than throwing.
    if ((obj == null) || (obj1 == null))
    {
      return 0;
    }
    BackupFile backupfile = (BackupFile)obj;
    BackupFile backupfile1 = (BackupFile)obj1;
    
    String s = backupfile.getBackupTime();
    String s1 = backupfile1.getBackupTime();
    // the "Current" version sorts after all dated versions
    if ("Current".toLowerCase().equals(s.toLowerCase()))
    {
      if (!"Current".toLowerCase().equals(s1.toLowerCase()))
      {
        return 1;
      }
    }
    else if ("Current".toLowerCase().equals(s1.toLowerCase()))
    {
      return -1;
    }
    Date date = DateUtil.parseDate(s, "yyyy-MM-dd-HH-mm-ss");
    Date date1 = DateUtil.parseDate(s1, "yyyy-MM-dd-HH-mm-ss");
    // An earlier time gives -1 and a later one gives 1, so the order is ascending; equal instants
    // give 0.
    return date1.getTime() < date.getTime() ? 1 : (date.getTime() < date1.getTime() ? -1 : 0);
  }
}
