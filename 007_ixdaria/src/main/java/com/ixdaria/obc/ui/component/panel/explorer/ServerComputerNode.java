/*
 * Explorer tree node that shows the computer icon for file items of extended type
 * "MSSVR08_NODE_MACHINE" and expands into further nodes of its own class. Every constructor lets
 * ExplorerTreeNode build the node and then runs the icon check, so only machine items have their
 * icon replaced. Child nodes get this node's backup-set context unchanged, with no type check, and
 * this node's full path as their base path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.vmbackup.BackupSetContext2;
import com.ixdaria.vmbackup.FileItem;

import javax.swing.Icon;

public class ServerComputerNode extends ExplorerTreeNode
{

    public ServerComputerNode(FileItem fileItem)
    {
        super(fileItem);
        applyComputerIcon(fileItem);
    }

    public ServerComputerNode(FileItem fileItem, BackupSetContext2 backupSetContext, String basePath)
    {
        super(fileItem, backupSetContext, basePath);
        applyComputerIcon(fileItem);
    }

    public ServerComputerNode(FileItem fileItem, BackupSetContext2 backupSetContext, Icon nodeIcon, String nodeBasePath, boolean isLeaf, boolean isChildLoaded, boolean isSelectable)
    {
        super(fileItem, backupSetContext, nodeIcon, nodeBasePath, isLeaf, isChildLoaded, isSelectable);
        applyComputerIcon(fileItem);
    }

    public ServerComputerNode(FileItem fileItem, BackupSetContext2 backupSetContext, Icon nodeIcon, String nodeBasePath, boolean isLeaf, boolean isChildLoaded, boolean isSelectable, boolean isRecursive)
    {
        super(fileItem, backupSetContext, nodeIcon, nodeBasePath, isLeaf, isChildLoaded, isSelectable, isRecursive);
        applyComputerIcon(fileItem);
    }
    
    private void applyComputerIcon(FileItem fileItem)
    {
        if (fileItem == null)
        {
            return;
        }
        // A null extended type leaves the icon from the superclass as it is.
        String fileExtType = fileItem.getExtType();
        if (fileExtType != null && "MSSVR08_NODE_MACHINE".equals(fileExtType))
        {
            this.icon = IconFactory.COMPUTER_ICON;
        }
    }

    protected ExplorerTreeNode createChildNode(FileItem childFileItem)
    {
        // The base path stays empty when this node's user object is not a FileItem.
        String basePath = "";
        if (this.userObject instanceof FileItem)
        {
            basePath = ((FileItem)this.userObject).getFullPath();
        }
        return new ServerComputerNode(childFileItem, backupSetContext, basePath);
    }
}
