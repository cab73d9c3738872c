/*
 * A restorer tree for Windows Server 2008 data that builds ServerMachineNode nodes. Like its
 * decrypter counterpart, it moves each selection to the first child of the selected node.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JWinServer2008TreeRestorer extends JFileTreeRestorer
{
    /**
     * The base updateSelection runs first. Afterwards, a selected ExplorerTreeNode with children
     * hands the selection to its first child when that child is also an ExplorerTreeNode.
     */
    protected void updateSelection()
    {
        super.updateSelection();

        // move the selection to the first sub-node of the selected node
        Object eventDestination = jExplorerTree.getSelectionPath().getLastPathComponent();

        if (!(eventDestination instanceof ExplorerTreeNode)) return;

        ExplorerTreeNode selectedNode = (ExplorerTreeNode) eventDestination;

        if (selectedNode != null && selectedNode.getChildCount() > 0)
        {
            TreeNode node = selectedNode.getChildAt(0);
            if (node != null && node instanceof ExplorerTreeNode)
            {
                TreePath path = new TreePath(((ExplorerTreeNode) node).getPath());
                jExplorerTree.setSelectionPath(path);
            }
        }
    }

    /**
     * The config is passed through unchanged, unlike the decrypter tree, which narrows it to
     * DecrypterConfig.
     */
    protected FileNode createNode(BackupFile file, BackupSetConfig config, Icon icon,
            String label, boolean expandable, boolean selectable, boolean visible, boolean isSymbolicNode)
    {
        return new ServerMachineNode(file, config, icon, label, expandable, selectable, visible, isSymbolicNode);
    }

}
