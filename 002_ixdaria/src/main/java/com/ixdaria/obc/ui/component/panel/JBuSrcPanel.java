/*
 * Base class and factory for the panels that choose what a backup set backs up. createPanel maps
 * the set's type string to a panel subclass. A null set, an unmatched type, or the type that the
 * existing comment sends onward falls through to a file-system panel chosen by operating system.
 * Subclasses supply reload, and commit here does nothing. applySettings runs commit and then
 * verifySelection. setBackupSet stores the set and hides the help display when checkBackupSetState
 * fails, and that check depends on the newBackupSet flag.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.HelpIdBinder;
import com.ixdaria.obc.ui.Messages;

import java.awt.Dialog;
import java.util.ArrayList;

import javax.swing.JPanel;

public abstract class JBuSrcPanel extends JPanel
{
  /**
   * The set whose sources the panel edits. It may be null, and then verifySelection passes without
   * checking anything.
   */
  protected BackupSet backupSet;
  /**
   * Set to true only by create, after the panel is built. It selects the new-set help ids in
   * checkBackupSetState.
   */
  protected boolean newBackupSet = false;
  
  protected ArrayList selectedItems;
  
  public JBuSrcPanel()
  {
  }

  /**
   * Picks the panel for a set's type, treating a null set as type FILE. Only the two
   * virtualization panels receive selectedItems, and only some panels get the parent dialog.
   * Example: a set of type MySQL returns JMySQLBuSrcPanel, while a FILE set on a host where
   * AppConfig.isWindows is true returns JWinFileBuSrcPanel.
   */
  public static JBuSrcPanel createPanel(Dialog parent, BackupSet bSet, boolean readOnly, ArrayList selectedItems)
  {
    String bsetType = "FILE";

    if (bSet != null)
    {
      bsetType = bSet.getBackupSetType();
    }

    // Each non-FILE type is tested in turn and a match returns at once. If nothing matches,
    // control reaches the file-system choice below.
    if (!"FILE".equals(bsetType))
    {
      if ("Microsoft Exchange Server".equals(bsetType))
      {
        return new JMSExchangeBuSrcPanel(parent, bSet, readOnly);
      }
      else if ("Microsoft Exchange Mail".equals(bsetType))
      {
        // falls back to the file system panel below
      }
      else if ("Microsoft Exchange Mail (MAPI)".equals(bsetType))
      {
        return new JMSExchangeMailBuSrcPanel(parent, bSet, readOnly);
      }
      else if ("Lotus Domino".equals(bsetType) || "Lotus Notes".equals(bsetType))
      {
        return new JLotusBuSrcPanel(parent, bSet, readOnly);
      }
      else if ("Microsoft SQL Server".equals(bsetType))
      {
        return new JMSSQLBuSrcPanel(parent, bSet, readOnly);
      }
      else if ("MySQL".equals(bsetType))
      {
        return new JMySQLBuSrcPanel(parent, bSet, readOnly);
      }
      else if ("Oracle Database Server".equals(bsetType))
      {
        return new JOracleBuSrcPanel(parent, bSet, readOnly);
      }
      else if ("System State".equals(bsetType))
      {
        return new JSystemStateBuSrcPanel(bSet, readOnly);
      }
      else if ("ShadowProtect Bare Metal".equals(bsetType))
      {
        return new JWinVolumeBuSrcPanel(bSet, readOnly);
      }
      else if ("Microsoft Windows System Backup".equals(bsetType))
      {
        return new JWinServer2008BuSrcPanel(bSet, readOnly);
      }
      else if ("Microsoft Windows Virtualization".equals(bsetType))
      {
        return new JMSVMBuSrcPanel(parent, bSet, readOnly, selectedItems);
      }
      else if ("VMware Virtualization".equals(bsetType))
      {
        return new JVMwareBuSrcPanel(parent, bSet, readOnly, selectedItems);
      }
    }

    // Windows is tested before Mac, and any other host gets the Linux panel.
    if (AppConfig.isWindows)
    {
      return new JWinFileBuSrcPanel(bSet, readOnly);
    }
    else if (AppConfig.isMac)
    {
      return new JMacFileBuSrcPanel(bSet, readOnly);
    }
    else
    {
      return new JLnxFileBuSrcPanel(bSet, readOnly);
    }
  }

  /**
   * The source page of the new backup set wizard: the set's panel, checked against the new-set
   * help ids.
   */
  public static JBuSrcPanel create(Dialog parent, BackupSet bSet, ArrayList existingBackupSets)
  {
    // The panel is always built editable and with no selected items. The flag is set after
    // construction, so only checks made later see it as true.
    JBuSrcPanel panel = createPanel(parent, bSet, false, null);
    panel.newBackupSet = true;
    return panel;
  }

  /**
   * Writes the page into the set and checks a source is chosen, as the new backup set wizard
   * does before it leaves the page.
   */
  public void applySettings()
  {
    // commit runs first so that the set holds the page's values before the empty-source check
    // reads it.
    commit();
    try
    {
      verifySelection();
    }
    catch (Exception e)
    {
      // Keeps the message (for an empty selection, getSelectPrompt's text) and the cause, while
      // turning the checked exception into an unchecked one.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * Shows the panel's default sources again, for a set that holds none.
   */
  public void loadDefaults()
  {
    reload();
  }

  /**
   * Message used when the set has no sources; subclasses can override it with their own wording.
   */
  protected String getSelectPrompt()
  {
    return  Messages.messages.getMessage("PLEASE_SELECT_FILES_DIRS_TO_BACKUP"); 
  }
  
  /**
   * Each subclass refreshes its view from backupSet, and loadDefaults relies on this.
   */
  public abstract void reload();

  /**
   * The panels write the selection into the set as it is made; nothing is left to write when the
   * settings dialog leaves the page.
   */
  public void commit()
  {
  }
  
  public BackupSet getBackupSet()
  {
    return backupSet;
  }

  public void setBackupSet(BackupSet bSet)
  {
    if (bSet == null)
    {
      // A null set is logged but still stored, so later calls see null.
      ObcLog.log("JMacFileBuSrcPanel", "setBackupSet", "bSet == null");
    }

    backupSet = bSet;

    // Runs after every assignment, so the help display follows the new set's state.
    showValidationMessage();
  }

  /**
   * Returns false for a disabled set. Otherwise it returns true only if the help id for the
   * current context is present, chosen by AppContext.isObm() and by whether this is the new-set
   * wizard.
   */
  protected boolean checkBackupSetState()
  {
    if ((backupSet != null) && (backupSet.isDisabled()))
    {
      return false;
    }

    if (AppContext.isObm())
    {
      if (newBackupSet)
      {
        return HelpIdBinder.hasHelpId("OBM-NBSW-10001");
      }
      else
      {
        return HelpIdBinder.hasHelpId("OBM-BSD-10004");
      }
    }
    else
    {
      if (newBackupSet)
      {
        return HelpIdBinder.hasHelpId("ACB-NBSW-10001");
      }
      else
      {
        return HelpIdBinder.hasHelpId("ACB-BSOD-10001");
      }
    }
  }
  
  /**
   * This only ever hides the help. When the check passes, the shown state is left as it was.
   */
  protected void showValidationMessage()
  {
    if (!checkBackupSetState())
    {
      HelpIdBinder.setHelpShown(this, false);
    }
  }

  /**
   * Throws with the select prompt when the set has no backup source; a null set passes.
   */
  public void verifySelection() throws Exception
  {
    if (backupSet == null)
    {
      return;
    }

    if (backupSet.isBackupSourceEmpty())
    {
      throw new Exception(getSelectPrompt());
    }
  }
}
