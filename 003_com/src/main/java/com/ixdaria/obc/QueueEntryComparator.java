/*
 * Comparator for BackupFile objects that puts type-zero files first and then orders by client
 * path. If either argument is null, or the first is not a BackupFile, the pair compares as equal.
 * For example, two type-zero files with client paths a and b return a negative value.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class QueueEntryComparator
  implements Comparator
{
  // Files of non-zero type sort after files of type zero, otherwise by client path
  public final int compare(Object first, Object second)
  {
      if ((first == null) || (second == null))
      {
        return 0;
      }

      if ((first instanceof BackupFile))
      {
        BackupFile firstFile = (BackupFile)first;
        BackupFile secondFile = (BackupFile)second;
        if ((firstFile.isTypeNonZero()) && 
           (secondFile.isTypeZero()))
        {
          return 1;
        }
        if ((secondFile.isTypeNonZero()) && 
           (firstFile.isTypeZero()))
        {
          return -1;
        }

        return firstFile.getClientPath().compareTo(secondFile.getClientPath());
      }
      else
      {
        return 0;
      }
    }
}
