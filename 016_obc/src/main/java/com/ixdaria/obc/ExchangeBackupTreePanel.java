/*
 * Builds the backup source tree for Exchange. Under a hidden root it shows a My Computer node
 * holding a system state child, and a Microsoft Exchange Server node whose children are loaded
 * while the root is built. If the constructor could not create the Exchange manager,
 * createRootNode returns null and buildTree empties the panel instead of running the base build.
 * Toggling the system state node flips the backup set's system state flag instead of using the
 * base toggle.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

import java.awt.Dialog;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreePath;

public class ExchangeBackupTreePanel extends BackupSourceTreePanel
{
    protected final static Icon storeIcon = new ImageIcon(ExchangeBackupTreePanel.class.getResource("/images/node_ex_ss.gif"));
    protected final static Icon serversIcon = new ImageIcon(ExchangeBackupTreePanel.class.getResource("/images/node_ex_svrs.gif"));
    protected final static Icon serverIcon = new ImageIcon(ExchangeBackupTreePanel.class.getResource("/images/node_ex_svr.gif"));
    protected final static Icon storageGroupIcon = new ImageIcon(ExchangeBackupTreePanel.class.getResource("/images/node_ex_sg.gif"));
    protected final static Icon epaIcon = new ImageIcon(ExchangeBackupTreePanel.class.getResource("/images/node_ex_epa.gif"));
    protected final static Icon databaseIcon = new ImageIcon(ExchangeBackupTreePanel.class.getResource("/images/node_ex_db.gif"));

    SourceTreeNode myComputerNode = null;
    SourceTreeNode sysStateNode = null;
    SourceTreeNode exchangeNode = null;

    protected MSExchangeBackupEvent exchangeEvent = new MSExchangeBackupEvent();
    protected MSExchangeBackupManager exchangeManager = null;

    public ExchangeBackupTreePanel(Dialog w)
    {
        try
        {
            // On failure the message is shown and exchangeManager stays null. buildTree then
            // leaves an empty, transparent panel.
            exchangeManager = ExchangeManagerFactory.createManager(exchangeEvent);
        } catch (Exception ex)
        {
            DialogUtil.showError(w, ex.getMessage());
        }
    }

    protected final void buildTree()
    {
        if (exchangeManager == null)
        {
            removeAll();
            setOpaque(false);
        } else
        {
            // The expansions below dereference myComputerNode and exchangeNode, so createRootNode
            // must have set them by this point.
            super.buildTree();
            // With the root hidden, My Computer and the Exchange server node form the visible top
            // level, and both are opened.
            tree.setRootVisible(false);
            tree.expandPath(new TreePath(myComputerNode.getPath()));
            tree.expandPath(new TreePath(exchangeNode.getPath()));
        }
    }

    protected final DatabaseTreeNodeBase createRootNode()
    {
        if (exchangeManager == null)
            return null;

        SourceTreeNode root = new SourceTreeNode(this);
        String myComputerName = Messages.bundle.getString("MY_COMPUTER");
        myComputerNode = new BackupSetTreeNode(this, new File(myComputerName), backupSet, NodeIcons.myComputerIcon, myComputerName, true, false, false);

        File file = new File(Messages.bundle.getString("BTYPE_SYSSTATE"));
        sysStateNode = new SystemStateTreeNode(this, file, backupSet, storeIcon, file.getName(), false, true, false);

        myComputerNode.add(sysStateNode);
        root.add(myComputerNode);

        exchangeNode = new SourceTreeNode(this, new File("Microsoft Exchange Server"),
                                    backupSet, serversIcon,
                                    "Microsoft Exchange Server", true, false, false);
        // A RuntimeException while loading Exchange children is shown to the user, and the node is
        // still added to the root afterwards.
        try
        {
            exchangeNode.loadChildren();
        } catch (RuntimeException x)
        {
            DialogUtil.showError(this, x.getMessage());
        }
        root.add(exchangeNode);

        return root;
    }

    protected final void toggleNode(DatabaseTreeNodeBase nt)
    {
        if (nt == null)
        {
            return;
        }
        // This is an identity check, so only the exact sysStateNode instance takes this branch.
        // Each toggle inverts the backup set flag, for example from false to true, and then the
        // node is redrawn.
        if (nt == sysStateNode)
        {
            backupSet.setSystemStateSelected(!backupSet.isSystemStateSelected());
            refreshNode(nt);
        } else
        {
            super.toggleNode(nt);
        }
    }
}
