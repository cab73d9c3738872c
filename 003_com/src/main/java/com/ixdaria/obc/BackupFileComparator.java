/*
 * Orders BackupFile objects and supplies a matching hash. compare puts type 0 entries before all
 * other types and orders same-type entries by client path. For equal paths it puts type 1 before
 * type 2 before the rest, then compares the backup job and finally the type code. Two sentinel job
 * values act as the low and high bounds for type 0 entries.
 */
package com.ixdaria.obc;

import java.util.Comparator;

public final class BackupFileComparator
  implements Comparator
{
  /**
   * True for type codes 3, 4 and 5, the only types whose job value takes part in computeHash and
   * in the equal-path check of compare.
   */
  private final boolean isMinMaxType(BackupFile file)
  {
    return (BackupFile.typeOf(file) == 3) || 
      (BackupFile.typeOf(file) == 4) || 
      (BackupFile.typeOf(file) == 5);
  }

  /**
   * XORs the path hash (0 for a null path), the type code and, for types 3 to 5 only, the job
   * value cast to int; e.g. two type-1 files with the same path hash the same whatever their jobs.
   */
  public final int computeHash(BackupFile file)
  {
    boolean isDirMinMaxType = isMinMaxType(file);
    return (BackupFile.clientPathOf(file) == null ? 0 : BackupFile.clientPathOf(file).hashCode()) ^ 
      BackupFile.typeOf(file) ^ 
      (isDirMinMaxType ? (int)BackupFile.jobOf(file) : 0);
  }

  public final int compare(Object o1, Object o2)
  {
    // Nulls and non-BackupFile arguments compare as equal instead of throwing.
    if ((o1 == null) || (o2 == null))
      return 0;
    if (!(o1 instanceof BackupFile))
      return 0;
    if (!(o2 instanceof BackupFile))
      return 0;

    BackupFile f1 = (BackupFile)o1;
    BackupFile f2 = (BackupFile)o2;

    String s1 = f1.getClientPath();
    String s2 = f2.getClientPath();

    // A null path is compared as the empty string, so it sorts before any non-empty path.
    if (s1 == null) {
      s1 = "";
    }
    if (s2 == null) {
      s2 = "";
    }
    int nameComparison = s1.compareTo(s2);

    byte type1 = BackupFile.typeOf(f1);
    byte type2 = BackupFile.typeOf(f2);

    long date1 = BackupFile.jobOf(f1);
    long date2 = BackupFile.jobOf(f2);

    // A job equal to either sentinel marks a bound; two bounds cannot be ordered against each
    // other, so that case throws.
    boolean D1_IsMinMax = (date1 == 19700100999999L) || (date1 == 9223372036854775807L);
    boolean D2_IsMinMax = (date2 == 19700100999999L) || (date2 == 9223372036854775807L);
    if ((D1_IsMinMax) && (D2_IsMinMax)) {
      throw new RuntimeException("[BFS.BackupFileComparator] Both o1 and o2 are min/max values. o1=" + f1.toString() + " o2=" + f2.toString());
    }
    if ((type1 == type2) && (nameComparison == 0))
    {
      // For type 0 with equal paths, a low-sentinel job on the left or a Long.MAX_VALUE job on the
      // right gives -1, the mirrored cases give 1, and two ordinary jobs are equal.
      if (type1 == 0)
      {
        if (date1 == 19700100999999L)
          return -1;
        if (date2 == 9223372036854775807L)
          return -1;
        if (date1 == 9223372036854775807L)
          return 1;
        if (date2 == 19700100999999L) {
          return 1;
        }
        return 0;
      }

      // Outside types 3 to 5, equal path and type count as equal; for types 3 to 5 only an equal
      // job does, otherwise the job order below decides.
      if (!isMinMaxType(f1)) {
        return 0;
      }

      if (date1 == date2) {
        return 0;
      }

    }

    if ((type1 != 0) && (type2 != 0))
    {
      if (nameComparison != 0) {
        return nameComparison;
      }
      if (type1 == 1)
        return -1;
      if (type2 == 1)
        return 1;
      if (type1 == 2)
        return -1;
      if (type2 == 2)
        return 1;

      nameComparison = ((BackupFile)o1).getBackupJob().compareTo(((BackupFile)o2).getBackupJob());
      if (nameComparison != 0)
        return nameComparison;
      return type1 < type2 ? -1 : 1;
    }

    // When exactly one side is type 0 it sorts first, e.g. type 0 against type 1 gives -1 whatever
    // the paths; two type 0 entries fall through to the path order.
    if (type2 != 0)
      return -1;
    if (type1 != 0)
      return 1;
    return nameComparison;
  }
}
