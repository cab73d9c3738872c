/*
 * Explorer tree for a virtual machine backup set. Building the root first creates an
 * MSVMBackupHelper for the set. It then makes a visible VMRootNode labelled with the set's display
 * name and given the set's included and excluded items. The root loads its children only when a
 * helper exists. If creating the helper fails, the error is shown in the owner window and the
 * panel is emptied. Node classes reach the owner window through the static getOwner.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.MSVMBackupHelper;
import com.ixdaria.obc.ui.Dialogs;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreePath;

public class JMSVMTreeExplorer extends JTreeExplorer
{

    // properties
    protected final static Icon serversIcon = new ImageIcon(JMSVMTreeExplorer.class.getResource("/images/node_msvm.gif"));
    protected final static Icon serverIcon  = new ImageIcon(JMSVMTreeExplorer.class.getResource("/images/node_msvm_svr.gif"));
    protected final static Icon databaseIcon = new ImageIcon(JMSVMTreeExplorer.class.getResource("/images/node_msvm_vm.gif"));

    /**
     * One event object is shared by every helper that loadData creates.
     */
    protected BackupSetEvent backupSetEvent = new BackupSetEvent();
    protected MSVMBackupHelper dataLoader = null;
    private Window owner = null;

    public JMSVMTreeExplorer(Window owner, boolean languageRefresh)
    {
        super(languageRefresh);
        this.owner = owner;
        jExplorerTree.setRootVisible(true);
    }

    /**
     * load all the MSVMs
     */
    protected void loadData()
    {
        if (backupSet == null)
        {
            return;
        }
        try
        {
            dataLoader = new MSVMBackupHelper(backupSet, backupSetEvent);
        }
        catch (Exception ex)
        {
            // On failure the panel drops its child components and turns non-opaque, so nothing is
            // drawn, and dataLoader keeps its earlier value.
            Dialogs.showError(owner, ex.getMessage());
            removeAll();
            setOpaque(false);
        }
    }

    protected void selectNode(ExplorerTreeNode node)
    {
        expandNode(node);
        jExplorerTree.setSelectionPath(new TreePath(node.getPath()));
    }

    protected ExplorerTreeNode createRootNode()
    {
        loadData();

        // Included items come first, then excluded ones, and the list stays empty when there is no
        // set.
        ArrayList<String> itemRef = new ArrayList<String>(0);
        if (backupSet != null)
        {
            itemRef.addAll(backupSet.getIncludedItems());
            itemRef.addAll(backupSet.getExcludedItems());
        }

        String serverName = "Microsoft Windows Virtualization";

        File rootName = new File(serverName);
        // With no set, the label falls back to the fixed server name.
        VMRootNode rootNode = new VMRootNode(this, rootName, backupSet, serversIcon, (backupSet != null ? backupSet.getDisplayName() : serverName), true, false, isLanguageRefresh(), false,
            itemRef);

        // loadChildren is skipped when there is no set or the helper could not be created.
        if (dataLoader != null)
        {
            rootNode.loadChildren();
        }

        return rootNode;
    }

    // Gives node classes access to the owner window
    static Window getOwner(JMSVMTreeExplorer explorer)
    {
        return explorer.owner;
    }
}
