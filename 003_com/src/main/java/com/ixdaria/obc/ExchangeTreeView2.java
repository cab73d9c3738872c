/*
 * Shows a selection tree of Windows system state and Exchange Server items for the current backup
 * set, built only when an Exchange backup manager exists for the set's Exchange version.
 * reloadTree creates the manager, and createRootNode builds a hidden root with an optional My
 * Computer branch and the Exchange branch. The node fields that createRootNode fills are read
 * later for expanding and selecting. Picking the system state node flips a flag on the backup set
 * instead of doing the usual path selection.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

import java.awt.Dialog;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreePath;

/**
 * <b>Exchange Tree View</b><br>
 * This view allows selection of the system state and the Microsoft Exchange
 * Server items to be backed up.
 *
 */
public class ExchangeTreeView2 extends BasePanel
{
  protected final static Icon storeSmallIcon = new ImageIcon(ExchangeTreeView2.class.getResource("/images/node_ex_ss.gif")); //$NON-NLS-1$
  protected final static Icon serversIcon = new ImageIcon(ExchangeTreeView2.class.getResource("/images/node_ex_svrs.gif")); //$NON-NLS-1$
  protected final static Icon serverIcon = new ImageIcon(ExchangeTreeView2.class.getResource("/images/node_ex_svr.gif")); //$NON-NLS-1$
  protected final static Icon storageGroupIcon = new ImageIcon(ExchangeTreeView2.class.getResource("/images/node_ex_sg.gif")); //$NON-NLS-1$
  protected final static Icon epaIcon = new ImageIcon(ExchangeTreeView2.class.getResource("/images/node_ex_epa.gif")); //$NON-NLS-1$
  protected final static Icon databaseIcon = new ImageIcon(ExchangeTreeView2.class.getResource("/images/node_ex_db.gif")); //$NON-NLS-1$

  ExchangeTreeNode myComputerNode = null;
  ExchangeTreeNode systemStateNode = null;
  ExchangeTreeNode exchangeNode = null;

  protected MSExchangeBackupEvent exchangeEvent = new MSExchangeBackupEvent();
  protected MSExchangeBackupManager exchangeManager = null;
  private Dialog dialog = null;

  /**
   * Constructs a new ExchangeTreeView2
   * @param dialog The owner dialog
   */
  public ExchangeTreeView2(Dialog dialog)
  {
    this.dialog = dialog;
  }

  protected final void reloadTree()
  {
    // With no backup set, an empty version string goes to the manager factory and to the Exchange
    // 2010 test.
    String server = (backupSet == null) ? "" : backupSet.getExchangeVersion(); //$NON-NLS-1$
    try
    {
      // If this throws, the message is shown and exchangeManager keeps its earlier value, which
      // then decides the branch below.
      exchangeManager = ExchangeBackupJob.createBackupManager(server, exchangeEvent);
    }
    catch (Exception ex)
    {
      ActionHandler4.showInfoDialog(dialog, ex.getMessage());
    }

    if (exchangeManager == null)
    {
      // Without a manager the panel is emptied and made transparent.
      removeAll();
      setOpaque(false);
    }
    else
    {
      super.reloadTree();
      tree.setRootVisible(false);

      // expand the My Computer node only when it was added
      if (!ExchangeBackupJob.isExchange2010(server))
      {
        // createRootNode sets myComputerNode only under this same version test, so the expansion
        // is guarded the same way.
        tree.expandPath(new TreePath(myComputerNode.getPath()));
      }
      tree.expandPath(new TreePath(exchangeNode.getPath()));
    }
  }

  /**
   * Create the root tree node
   */
  protected final FileTreeNode createRootNode()
  {
    // Returns null rather than an empty root when no manager exists.
    if (exchangeManager == null)
    {
      return null;
    }

    ExchangeTreeNode rootNode = new ExchangeTreeNode(this);

    // add the My Computer node
    String server = (backupSet == null) ? "" : backupSet.getExchangeVersion(); //$NON-NLS-1$
    if (!ExchangeBackupJob.isExchange2010(server))
    {
      String label = UIRes.res.getMessage("MY_COMPUTER");
      myComputerNode = new ReadOnlyNode(this, new File(label), backupSet, FileIcons.computerIcon, label, true, false, false);
      File f = new File(UIRes.res.getMessage("BTYPE_SYSSTATE"));
      systemStateNode = new FileTreeNode4(this, f, backupSet, storeSmallIcon, f.getName(), false, true, false);
      myComputerNode.add(systemStateNode);

      rootNode.add(myComputerNode);
    }

    // add the MS Exchange node
    this.exchangeNode = new ExchangeTreeNode(this, new File("Microsoft Exchange Server"), backupSet,
        serversIcon, "Microsoft Exchange Server", true, false, false);

    try
    {
      // A RuntimeException while loading children is shown to the user, and the Exchange node is
      // still added to the root afterwards.
      this.exchangeNode.loadChildren();
    }
    catch (RuntimeException re)
    {
      ActionHandler4.showInfoDialog(this, re.getMessage());
    }
    rootNode.add(this.exchangeNode);

    return rootNode;
  }

  protected final void onSelectPath(FileTreeNode selNode)
  {
    if (selNode == null)
    {
      return;
    }

    // Identity check: only the exact system state node built in createRootNode takes this path.
    // Its selection lives on the backup set, so it is toggled there and updateNode is called for
    // the node.
    if (selNode == systemStateNode)
    {
      // toggle the system state selection
      backupSet.setSystemStateSelected(!backupSet.isSystemStateSelected());
      updateNode(selNode);
    }
    else
    {
      super.onSelectPath(selNode);
    }
  }
}
