/*
 * Builds Hyper-V nodes for the backup explorer tree, choosing each node's icon from the backup
 * file's extension type after the base class is constructed. Child nodes are created through
 * createFileNode with the same path collector and openDesc flag, and with this node's full path as
 * their parent path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupPathCollector;

import javax.swing.Icon;

public class HyperVTreeNode extends BackupExplorerNodeBase
{
    public HyperVTreeNode(BackupFile file, BackupPathCollector bc, String parentPath, boolean openDesc)
    {
        super(file, bc, parentPath);
        // Assigned before applyNodeIcon because the leaf flag of a VM file node is derived from
        // it.
        this.openDesc = openDesc;
        applyNodeIcon(file);
    }

    public HyperVTreeNode(BackupFile file, BackupPathCollector bc, Icon icon, String pp, boolean isParentNode,
                                      boolean isFile, boolean isRootNode, boolean directAdjust, boolean openDesc)
    {
        super(file, bc, icon, pp, isParentNode, isFile, isRootNode, directAdjust);
        this.openDesc = openDesc;
        applyNodeIcon(file);
    }

    private void applyNodeIcon(BackupFile file)
    {
        if (file == null)
        {
            return;
        }

        String strExtType = file.getExtType();
        
        if ("HYPERVISOR_NODE".equals(strExtType))
        {
            icon = JVMwareTreeRestorer.serverIcon;
        }
        else if ("VMFOLDER_NODE".equals(strExtType))
        {
            icon = JVMwareTreeRestorer.vmIcon;
        }
        else if ("VMFILE_NODE".equals(strExtType))
        {
            icon = IconFactory.FILE_ICON;
            // A VM file is marked as a leaf only when openDesc is false.
            leaf = !openDesc;
        }
    }

    protected BackupExplorerNodeBase createFileNode(BackupFile file)
    {
        String sPath = "";
        if (userObject instanceof BackupFile)
        {
            sPath = ((BackupFile)userObject).getFullPath();
        }
        return (BackupExplorerNodeBase) (new HyperVTreeNode(file, collector, sPath, openDesc));
    }
}
