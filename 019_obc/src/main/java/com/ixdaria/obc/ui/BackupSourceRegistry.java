package com.ixdaria.obc.ui;

import com.ixdaria.obc.OptionItem;
import com.ixdaria.obc.Platform;
import com.ixdaria.obc.core.AccessRight;
import com.ixdaria.obc.core.BackupContext;

import java.util.Vector;

/**
 * Helper for backup source type handling.
 *
 * <p>This class provides:</p>
 * <ul>
 *   <li>Getting list of available source types based on platform and permissions</li>
 *   <li>Checking option availability based on the current access rights</li>
 * </ul>
 */
public class BackupSourceRegistry
{
  /**
   * Built on the first getSourceEntries call and reused after that. Platform flags and permissions
   * are read only at that time.
   */
  private static Vector sourceEntries = null;

  /**
   * Add a source entry.
   *
   * @param source source type name
   * @param v Vector of <code>OptionItem</code>
   */
  public static void addSourceEntry(String source, Vector v)
  {
    // A null name or a null target list is ignored without error. The label comes from
    // WizardPanels.getSourceLabel.
    if (source != null && v != null)
    {
      OptionItem element = new OptionItem(source, WizardPanels.getSourceLabel(source));
      v.add(element);
    }
  }

  /**
   * Returns list of available source type entries,
   * filtered by platform flags and permissions.
   * The list is built once and cached.
   * @return Vector of <code>OptionItem</code>
   */
  public static Vector getSourceEntries()
  {
    // Cached after the first call.
    if (sourceEntries != null)
    {
      return sourceEntries;
    }

    // Entries are listed in the order of the add calls below. A source is added only when both its
    // platform condition and its permission hold.
    sourceEntries = new Vector();

    if (Permissions.isAllowed("OBM-NBSWBSS-10001"))
    {
      addSourceEntry("FILE", sourceEntries);
    }

    // Lotus entries also appear on non-Windows platforms that set IS_LOTUS_SUPPORTED.
    if (Platform.IS_WINDOWS || Platform.IS_LOTUS_SUPPORTED)
    {
      if (Permissions.isAllowed("OBM-NBSWBSS-10002"))
      {
        addSourceEntry("Lotus Notes", sourceEntries);
      }

      if (Permissions.isAllowed("OBM-NBSWBSS-10003"))
      {
        addSourceEntry("Lotus Domino", sourceEntries);
      }
    }

    if (Platform.IS_WINDOWS)
    {
      if (Permissions.isAllowed("OBM-NBSWBSS-10005"))
      {
        addSourceEntry("Microsoft Exchange Server", sourceEntries);
      }

      if (Permissions.isAllowed("OBM-NBSWBSS-10006"))
      {
        addSourceEntry("Microsoft Exchange Mail (MAPI)", sourceEntries);
      }

      // Key 10004 is checked after 10005 and 10006, so SQL Server is listed after both Exchange
      // entries.
      if (Permissions.isAllowed("OBM-NBSWBSS-10004"))
      {
        addSourceEntry("Microsoft SQL Server", sourceEntries);
      }
    }

    if (!Platform.IS_MYSQL_UNSUPPORTED)
    {
      if (Permissions.isAllowed("OBM-NBSWBSS-10007"))
      {
        addSourceEntry("MySQL", sourceEntries);
      }
    }

    // Oracle has no platform condition; the permission alone decides.
    if (Permissions.isAllowed("OBM-NBSWBSS-10008"))
    {
      addSourceEntry("Oracle Database Server", sourceEntries);
    }

    if (Platform.IS_WINDOWS)
    {
      if (Permissions.isAllowed("OBM-NBSWBSS-10009"))
      {
        addSourceEntry("System State", sourceEntries);
      }

      if (Permissions.isAllowed("OBM-NBSWBSS-10010"))
      {
        addSourceEntry("ShadowProtect Bare Metal", sourceEntries);
      }
    }

    // Microsoft Windows System Backup
    if (Platform.IS_WINDOWS_VISTA || Platform.IS_WINDOWS_2008 || Platform.IS_WINDOWS_7)
    {
      // Listed only on the three named Windows versions, independent of IS_WINDOWS.
      if (Permissions.isAllowed("OBM-NBSWBSS-10011"))
      {
        addSourceEntry("Microsoft Windows System Backup", sourceEntries);
      }
    }

    // Microsoft Windows virtualization backup
    if (Platform.IS_WINDOWS)
    {
      if (Permissions.isAllowed("OBM-NBSWBSS-10012"))
      {
        addSourceEntry("Microsoft Windows Virtualization", sourceEntries);
      }
      
      // optional [VMware Virtualization] backup source
      if (Permissions.isAllowed("OBM-NBSWBSS-10013"))
      {
        addSourceEntry("VMware Virtualization", sourceEntries);
      }
    }
    
    // May be empty when nothing is permitted. The empty list is still cached and returned on later
    // calls.
    return sourceEntries;
  }

  /**
   * Get the access rights of the current backup context.
   *
   * @return AccessRight or null if not available
   */
  public static AccessRight getCurrentSettings()
  {
    BackupContext backupContext = AppContext.getBackupContext();
    if (backupContext != null)
    {
      return backupContext.getAccessRight();
    }
    // Null when no backup context exists; the canUseOption methods then return false.
    return null;
  }

  /**
   * Check if Option A is available based on the access rights.
   *
   * <p>Always false while the application context is restricted.</p>
   *
   * @return true if Option A is available, false otherwise
   */
  public static boolean canUseOptionA()
  {
    AccessRight settings = getCurrentSettings();
    // Restriction overrides the access rights: a restricted context yields false even when
    // settings allow Option A.
    if (AppContext.isRestricted() || settings == null)
    {
      return false;
    }
    else
    {
      return settings.isOptionAAllowed();
    }
  }

  /**
   * Check if Option B is available based on the access rights.
   *
   * @return true if Option B is available, false otherwise
   */
  public static boolean canUseOptionB()
  {
    AccessRight settings = getCurrentSettings();
    if (settings != null)
    {
      return settings.isOptionBAllowed();
    }
    return false;
  }

  /**
   * Check if Option C is available based on the access rights.
   *
   * @return true if Option C is available, false otherwise
   */
  public static boolean canUseOptionC()
  {
    AccessRight settings = getCurrentSettings();
    if (settings != null)
    {
      return settings.isOptionCAllowed();
    }
    return false;
  }

  /**
   * Check if Option D is available based on the access rights.
   *
   * @return true if Option D is available, false otherwise
   */
  public static boolean canUseOptionD()
  {
    AccessRight settings = getCurrentSettings();
    if (settings != null)
    {
      return settings.isOptionDAllowed();
    }
    return false;
  }
}
