/*
 * Tree node for server-restore browsing that shows the computer icon for file items whose extended
 * type is "MSSVR08_NODE_MACHINE", and whose subtree is made of more nodes of the same kind. Each
 * constructor lets ServerTreeNode set up the node first and then runs the icon check, so the icon
 * is replaced only for machine items. Children inherit this node's restore context and take its
 * full path as their base path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.vmbackup.FileItem;
import com.ixdaria.vmbackup.ServerRestoreContext;

import javax.swing.Icon;

public class ComputerExplorerNode extends ServerTreeNode
{

    public ComputerExplorerNode(FileItem fileItem)
    {
        super(fileItem);
        applyComputerIcon(fileItem);
    }

    public ComputerExplorerNode(FileItem fileItem, ServerRestoreContext restoreContext, String basePath)
    {
        super(fileItem, restoreContext, basePath);
        applyComputerIcon(fileItem);
    }

    public ComputerExplorerNode(FileItem fileItem, ServerRestoreContext restoreContext, Icon nodeIcon, String nodeBasePath, boolean isLeaf, boolean isChildLoaded, boolean isSelectable, boolean isPartiallyChecked)
    {
        super(fileItem, restoreContext, nodeIcon, nodeBasePath, isLeaf, isChildLoaded, isSelectable, isPartiallyChecked);
        applyComputerIcon(fileItem);
    }

    private void applyComputerIcon(FileItem fileItem)
    {
        if (fileItem == null)
        {
            return;
        }
        String fileExtType = fileItem.getExtType();
        if (fileExtType != null && "MSSVR08_NODE_MACHINE".equals(fileExtType))
        {
            this.icon = IconFactory.COMPUTER_ICON;
        }
    }

    protected ExplorerTreeNode createChildNode(FileItem childFileItem)
    {
        String basePath = "";
        // No child is built unless the inherited context is a ServerRestoreContext, because the
        // child constructor needs that type; the caller gets null instead.
        if (!(backupSetContext instanceof ServerRestoreContext))
        {
            return null;
        }
        
        if (this.userObject instanceof FileItem)
        {
            basePath = ((FileItem)this.userObject).getFullPath();
        }
        
        return new ComputerExplorerNode(childFileItem, (ServerRestoreContext)backupSetContext, basePath);
    }
}
