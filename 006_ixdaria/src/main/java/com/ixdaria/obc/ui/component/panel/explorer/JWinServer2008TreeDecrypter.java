/*
 * A decrypter tree for Windows Server 2008 data that builds MachineTreeNode nodes. After each
 * selection update it pushes the selection down one level to the first child.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;
import com.ixdaria.backup.DecrypterConfig;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JWinServer2008TreeDecrypter extends JFileTreeDecrypter
{
    /**
     * Runs the base update first, then moves the selection. Nothing moves if the selected node is
     * not an ExplorerTreeNode, has no children, or its first child is not an ExplorerTreeNode.
     */
    protected void updateSelection()
    {
        super.updateSelection();

        // move the selection to the first sub-node of the selected node
        Object eventDestination = jExplorerTree.getSelectionPath().getLastPathComponent();
        if (!(eventDestination instanceof ExplorerTreeNode)) return;
        ExplorerTreeNode selectedNode = (ExplorerTreeNode)eventDestination;
        if (selectedNode != null && selectedNode.getChildCount() > 0)
        {
            TreeNode node = selectedNode.getChildAt(0);
            if (node != null && node instanceof ExplorerTreeNode)
            {
                TreePath path = new TreePath(((ExplorerTreeNode)node).getPath());
                jExplorerTree.setSelectionPath(path);
            }
        }
    }

    /**
     * A config that is not a DecrypterConfig is passed to MachineTreeNode as null rather than
     * failing the cast.
     */
    protected FileNode createNode(BackupFile file, BackupSetConfig config, Icon icon,
        String label, boolean expandable, boolean selectable, boolean visible, boolean isSymbolicNode)
    {
        return new MachineTreeNode(file, config instanceof DecrypterConfig ? (DecrypterConfig)config : null, icon,
            label, expandable, selectable, visible, isSymbolicNode);
    }

}
