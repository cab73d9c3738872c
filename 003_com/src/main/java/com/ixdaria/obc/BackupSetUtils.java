/*
 * Helpers over the current profile's list of backup sets. They fetch or replace that list through
 * ProfileHandler, look entries up by position or id, and build display and type labels from UIRes
 * messages. They also report per-path flag pairs. getBackupSetsWithTimestamps pairs each set with
 * the newest timestamp-named log listed by BackupLogLister for the server-mode context. Most
 * lookups take the list as a parameter so a caller can search a list it already holds; the
 * variants without a list call getBackupSets first.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackupSetUtils
{
  /**
   * Returns true at the first BackupSet whose name equals the given name exactly. A null name, a
   * null list or an empty list gives false, and entries of other types are skipped.
   */
  public static final boolean containsBackupSetName(ArrayList list, String name)
  {
    if ((name == null) || (list == null) || (list.size() <= 0)) {
      return false;
    }
    for (int i = 0; i < list.size(); i++) {
      if (((list.get(i) instanceof BackupSet)) && (name.equals(((BackupSet)list.get(i)).getName()))) {
        return true;
      }
    }
    return false;
  }

  public static final ArrayList getBackupSets()
  {
    UserProfile profile = ProfileHandler.getCurrentProfile();
    ArrayList list = profile != null ? profile.getBackupSetList() : null;
    // Null when there is no current profile or it holds no list, so callers get null here rather
    // than an empty list.
    if (list == null) {
      return null;
    }
    // Prunes the profile's own list in place, so non-BackupSet entries are gone for every later
    // caller too. The decrement keeps i on the element that shifted into the freed slot: removing
    // x at index 1 of [S1, x, y, S2] leaves y at index 1, which the next pass checks.
    for (int i = 0; i < list.size(); i++) {
      if (!(list.get(i) instanceof BackupSet))
      {
        list.remove(i);
        i--;
      }
    }
    return list;
  }

  public static final void setBackupSets(ArrayList list)
  {
    UserProfile profile = ProfileHandler.getCurrentProfile();
    if (profile != null) {
      profile.setBackupSetList(list);
    }
  }

  public static final BackupSet getBackupSetAt(ArrayList list, int index)
  {
    // A null list or any index outside 0 to size-1 gives null instead of an exception.
    if ((list == null) || (index < 0) || (index >= list.size())) {
      return null;
    }
    return (BackupSet)list.get(index);
  }

  public static final BackupSet getBackupSetByIndex(int index)
  {
    ArrayList list = getBackupSets();
    return getBackupSetAt(list, index);
  }

  public static final BackupSet findBackupSet(ArrayList list, String id)
  {
    // A result of -1 from indexOfBackupSet means no entry has that id, so null is returned.
    int i = indexOfBackupSet(list, id);
    if (i == -1) {
      return null;
    }
    return (BackupSet)list.get(i);
  }

  public static final BackupSet findBackupSetByName(String id)
  {
    // Matches the argument against each set's getId, through findBackupSet on the pruned profile
    // list.
    ArrayList list = getBackupSets();
    return findBackupSet(list, id);
  }

  public static final int indexOfBackupSet(ArrayList list, String id)
  {
    // Gives -1 for a null list, a null id, or when no BackupSet entry has an exactly equal id.
    if ((list == null) || (id == null)) {
      return -1;
    }
    for (int i = 0; i < list.size(); i++) {
      if (((list.get(i) instanceof BackupSet)) && (id.equals(((BackupSet)list.get(i)).getId()))) {
        return i;
      }
    }
    return -1;
  }

  public static final String getBackupSetLabel(BackupSet backupSet)
  {
    String label = "";
    if (backupSet == null) {
      return label;
    }
    label = backupSet.getName();
    // An unnamed set falls back to the localized BACKUP_SET text plus its id; for example, id 42
    // gives that text followed by " (ID : 42)".
    if ((label == null) || ("".equals(label))) {
      label = new StringBuffer().append(UIRes.res.getMessage("BACKUP_SET")).append(" (ID : ").append(backupSet.getId()).append(")").toString();
    }
    return label;
  }

  public static final int getBackupSetFlags(BackupSet backupSet, String path)
  {
    // A null backup set, or a null or empty path, reports no flags (0).
    if ((backupSet == null) || (path == null) || ("".equals(path))) {
      return 0;
    }
    // Example: a path with the primary flag but not the secondary gives flagsOf(true, false) = 2,
    // and a path with both flags gives 3.
    return flagsOf(backupSet.hasPrimaryFlag(path), backupSet.hasSecondaryFlag(path));
  }

  // Packs the two flags into a value from 0 to 3
  private static final int flagsOf(boolean primary, boolean secondary)
  {
    if (primary) {
      return secondary ? 3 : 2;
    }
    return secondary ? 1 : 0;
  }

  public static final ArrayList getBackupSetsWithTimestamps()
  {
    ArrayList result = new ArrayList();
    // Without a server-mode backup context there is nothing to list, so an empty list, never null,
    // is returned.
    BackupContext context = ServerMode.getBackupContext();
    if (context == null) {
      return result;
    }
    ArrayList backupSets = getBackupSets();
    if ((backupSets == null) || (backupSets.size() <= 0)) {
      return result;
    }
    for (int i = 0; i < backupSets.size(); i++)
    {
      Object item = backupSets.get(i);
      if (!(item instanceof BackupSet)) {
        continue;
      }
      String backupSetId = ((BackupSet)item).getId();
      // A set with no listed log files adds nothing to the result.
      List logFiles = BackupLogLister.listBackupLogFiles(backupSetId, context);
      if ((logFiles == null) || (logFiles.size() <= 0)) {
        continue;
      }
      // After this natural-order sort, the backward scan below meets the last element first. It
      // then stops at the first element whose text DateUtil.parseDate accepts for the
      // yyyy-MM-dd-HH-mm-ss pattern.
      Collections.sort(logFiles);
      // Take the newest entry whose name is a valid timestamp
      for (int j = logFiles.size() - 1; j >= 0; j--)
      {
        String s = logFiles.get(j).toString();
        if (DateUtil.parseDate(s, "yyyy-MM-dd-HH-mm-ss") == null) {
          continue;
        }
        // Each result pairs the set id with the chosen log name as a NamedValue. The break limits
        // each set to at most one entry.
        result.add(new NamedValue(backupSetId, s));
        break;
      }
    }
    // The final order comes from CaseInsensitiveReverseComparator applied to the collected
    // NamedValue entries.
    Collections.sort(result, new CaseInsensitiveReverseComparator());
    return result;
  }

  /**
   * Maps each known backup set type string to its localized BSETTYPE_ message by an exact,
   * case-sensitive match.
   */
  public static final String getBackupTypeLabel(String type)
  {
    if ("FILE".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_FILE");
    }
    if ("Lotus Domino".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_LOTUS_DOMINO");
    }
    if ("Lotus Notes".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_LOTUS_NOTES");
    }
    if ("Microsoft Exchange Server".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_MSEX");
    }
    if ("Microsoft Exchange Mail".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_MSEX_MAIL");
    }
    if ("Microsoft Exchange Mail (MAPI)".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_MSEX_MAPIMAIL");
    }
    if ("Microsoft SQL Server".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_MSSQL");
    }
    if ("MySQL".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_MYSQL");
    }
    if ("Oracle Database Server".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_ORACLE");
    }
    if ("System State".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_SYSTATE");
    }
    if ("ShadowProtect Bare Metal".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_SHADOW_PROTECT");
    }
    if ("Microsoft Windows System Backup".equals(type)) {
      return UIRes.res.getMessage("BSETTYPE_MSWIN_SYSTEM");
    }
    // Any other type, including null, is returned unchanged, so an unlisted type shows its raw
    // string.
    return type;
  }
}
