/*
 * Abstract Swing panel for picking what a backup set contains, plus a factory that maps the set's
 * type string to a concrete panel. With no set, the factory assumes the "FILE" type. Types with no
 * dedicated branch get a file-selection panel chosen by platform: Windows, then Mac, then a
 * default. Subclasses keep the chosen set in the shared protected field and must implement
 * refreshSelection. The emptiness checks read that set's selected files and folders.
 */
package com.ixdaria.obc;

import java.awt.Dialog;
import java.util.ArrayList;

import javax.swing.JPanel;

public abstract class BackupSourcePanel
    extends JPanel
{
  protected BackupSet backupSet; // store a reference to the BackupSet object

  /**
   * Builds a new panel on every call. Only the database, mail and server panels get parent, and
   * only the three platform file panels get bSet, so any other panel receives no set from this
   * method.
   */
  public final static BackupSourcePanel createSourcePanel(Dialog parent, BackupSet bSet)
  {
    String bsType = "FILE";

    if (bSet != null)
    {
      bsType = bSet.getBackupSetType();
    }

    // file backup sets, Exchange mail and unknown types fall through to the platform's file panel
    if (!"FILE".equals(bsType))
    {
      if ("Microsoft Exchange Server".equals(bsType))
      {
        return new ExchangeServerPanel(parent);
      }
      if (!"Microsoft Exchange Mail".equals(bsType))
      {
        if ("Microsoft Exchange Mail (MAPI)".equals(bsType))
        {
          return new DialogPanel3(parent);
        }
        if ("Lotus Domino".equals(bsType) || "Lotus Notes".equals(bsType))
        {
          return new DialogPanel4(parent);
        }
        if ("Microsoft SQL Server".equals(bsType))
        {
          return new DialogPanel(parent);
        }
        if ("MySQL".equals(bsType))
        {
          return new DialogContentPanel(parent);
        }
        if ("Oracle Database Server".equals(bsType))
        {
          return new DialogPanel2(parent);
        }
        if ("System State".equals(bsType))
        {
          return new ScheduleContainerPanel();
        }
        if ("ShadowProtect Bare Metal".equals(bsType))
        {
          return new ShadowProtectPanel();
        }
        if ("Microsoft Windows System Backup".equals(bsType))
        {
          return new WindowsSystemBackupPanel();
        }
      }
    }

    if (SystemEnvironment.IS_WINDOWS)
    {
      return new WindowsBackupSourcePanel(bSet);
    }
    if (SystemEnvironment.IS_MAC)
    {
      return new MacFileSourcePanel(bSet);
    }
    return new DefaultSourcePanel(bSet);
  }

  /**
   * Method to check if Selection List is Empty
   */
  public final boolean isEmptySelection()
  {
    // A panel with no set counts as empty. Otherwise both the file list and the folder list must
    // be null or empty.
    if (backupSet == null)
    {
      return true;
    }

    ArrayList temp = backupSet.getSelectedFiles();

    if (temp != null && temp.size() > 0)
    {
      return false;
    }

    temp = backupSet.getSelectedFolders();

    if (temp != null && temp.size() > 0)
    {
      return false;
    }

    return true;
  }

  /**
   * Unlike isEmptySelection, a "System State" set is never empty, whatever its lists hold. A null
   * set is empty.
   */
  public final static boolean isEmptyBackupSet(BackupSet bSet)
  {
    boolean isEmptySet = true;

    if (bSet != null)
    {
      String bsType = bSet.getBackupSetType();

      if ("System State".equals(bsType))
      {
        isEmptySet = false;
      }
      else if (bSet.getSelectedFiles().size() > 0 || bSet.getSelectedFolders().size() > 0)
      {
        isEmptySet = false;
      }
    }
    return isEmptySet;
  }

  public abstract void refreshSelection();

  public final BackupSet getBackupSet()
  {
    return backupSet;
  }

  /**
   * A null set is still stored; it only adds a debug trace.
   */
  public void setBackupSet(BackupSet bSet)
  {
    if (bSet == null)
    {
      IdMapping.debugMethod("JMacFileBuSrcPanel", "setBackupSet", "bSet == null");
    }

    this.backupSet = bSet;
  }
}
