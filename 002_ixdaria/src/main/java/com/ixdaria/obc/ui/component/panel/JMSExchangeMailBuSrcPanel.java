/*
 * Shows an Exchange mailbox folder tree as the backup-source picker, plus an Advanced button that
 * opens a separate explorer dialog on the same backup set. The tree is built on a manager from
 * MapiBackupManagerFactory. If that fails, the error is reported and the panel gets neither tree
 * nor button. The null explorer field then makes setBackupSet skip the tree and makes
 * verifySelection accept any selection.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.MapiBackupManagerFactory;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeMailTreeExplorer;
import com.ixdaria.obc.ui.window.JMSExchangeMailExplorerDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class JMSExchangeMailBuSrcPanel extends JBuSrcPanel
{
  // Common button icons
  protected final static Icon advancedBIcon = new ImageIcon(
          JWinFileBuSrcPanel.class.getResource("/images/ico-b_rightarrow.png"));

  JMSExchangeMailTreeExplorer jFolderTreeExplorer = null;

  BorderLayout borderLayout1 = new BorderLayout();

  JPanel jButtonPanel = new JPanel();

  FlowLayout jButtonPanelFlowLayout = new FlowLayout(FlowLayout.RIGHT, 4, 4);

  JTextIconButton jAdvancedButton = new JTextIconButton(
          Messages.bundle.getMessage("ADVANCED"), advancedBIcon)
  {
    // Overriding fireActionPerformed opens the dialog directly, so any registered action listeners
    // are not notified.
    protected void fireActionPerformed(ActionEvent e)
    {
      showExplorerDialog();
    }
  };

  public JMSExchangeMailBuSrcPanel(Dialog caller, BackupSet settings,
          boolean newBackupSet)
  {
    this.newBackupSet = newBackupSet;

    buildExplorer(caller);
    setBackupSet(settings);
  }

  private void buildExplorer(Dialog caller)
  {
    try
    {
      jFolderTreeExplorer = new JMSExchangeMailTreeExplorer(
              MapiBackupManagerFactory.createManager(), newBackupSet);
    }
    catch (MSExMessageExpt.ExchangeFailLoadNativeDll ne)
    {
      // Both native-library failures show the same library error and leave jFolderTreeExplorer
      // null.
      Dialogs.showNativeLibraryError();
    }
    catch (MSExMessageExpt.UnableToLoadLibrary ne)
    {
      Dialogs.showNativeLibraryError();
    }
    catch (Exception e)
    {
      Dialogs.showError(caller, e.getMessage());
      // Any other failure shows its message over the caller dialog and clears whatever this panel
      // already contains.
      removeAll();
    }
    this.setLayout(borderLayout1);

    this.setOpaque(false);

    // Returning here keeps the Advanced button off a panel that has no tree.
    if (jFolderTreeExplorer == null)
    {
      return;
    }

    this.add(jFolderTreeExplorer, BorderLayout.CENTER);
    jButtonPanel.setLayout(jButtonPanelFlowLayout);
    jButtonPanel.setOpaque(false);
    jButtonPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
    this.add(jButtonPanel, BorderLayout.SOUTH);
    jButtonPanel.add(jAdvancedButton);
  }

  // EO: Private member methods
  // SO: Public member methods

  public void verifySelection() throws Exception
  {
    if (jFolderTreeExplorer == null)
    {
      return;
    }

    if (backupSet.isBackupSourceEmpty())
    {
      throw new Exception(Messages.bundle.getMessage("SELECT_EMAIL_MSG"));
    }
  }

  public void setBackupSet(BackupSet settings)
  {
    super.setBackupSet(settings);
    if (jFolderTreeExplorer != null)
    {
      jFolderTreeExplorer.setBackupSet(settings);
    }
  }

  public void reload()
  {

  }

  // EO: Public member methods
  // SO: Protected member methods

  protected void showExplorerDialog()
  {
    // The dialog is owned by whichever Dialog or Frame holds this panel. Under any other ancestor,
    // including none, no dialog opens but reload still runs.
    Container parent = getTopLevelAncestor();

    if (parent instanceof Dialog)
    {
      new JMSExchangeMailExplorerDialog((Dialog) parent, backupSet,
              newBackupSet).setVisible(true);
    }
    else if (parent instanceof Frame)
    {
      new JMSExchangeMailExplorerDialog((Frame) parent, backupSet,
              newBackupSet).setVisible(true);
    }

    reload();
  }

  // EO: Protected member methods
}
