/*
 * Orders BackupFile objects by their backup job name. A job named "Current", in any letter case,
 * sorts after a dated one. Other pairs sort ascending by the time parsed from the name in
 * yyyy-MM-dd-HH-mm-ss form.
 */
package com.ixdaria.obc;

import java.util.Comparator;
import java.util.Date;

class BackupFolderComparator
implements Comparator
{
  private final DeltaDecryptTask task;

  BackupFolderComparator(
      DeltaDecryptTask task
  )
  {

    this.task = task;
  }

  public final int compare(
      Object obj,
      Object obj1
  )
  {
    // If either argument is null, the pair counts as equal without reading the other.
    if(obj == null || obj1 == null)
      return 0;

    BackupFile file = (BackupFile)obj;
    BackupFile file1 = (BackupFile)obj1;

    String s = file.getBackupJob();
    String s2 = file1.getBackupJob();

    if(
        "Current".toLowerCase()
        .equals(s.toLowerCase()) &&
        !"Current".toLowerCase()
        .equals(s2.toLowerCase())
    )
      return 1;
    if(
        !"Current".toLowerCase()
        .equals(s.toLowerCase()) &&
        "Current".toLowerCase()
        .equals(s2.toLowerCase())
    )
      return -1;

    Date date1 = DateUtil.parseDate(s, "yyyy-MM-dd-HH-mm-ss");

    Date date2 = DateUtil.parseDate(s2, "yyyy-MM-dd-HH-mm-ss");

    if(date2.getTime() < date1.getTime())
      return 1;
    if(date2.getTime() == date1.getTime())
      return 0;
    return -1;

  }
}
