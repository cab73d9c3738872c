/*
 * Builds backup explorer nodes for server machines over a BackupPathCollector, switching a node to
 * the computer icon when its backup file's extension type is MSSVR08_NODE_MACHINE. Constructors
 * run the base constructor before applyNodeIcon, so that icon wins over one passed in, while other
 * types keep whatever the base class set. createFileNode always builds a child, passing the same
 * collector and this node's full path, or an empty path when the user object is not a BackupFile.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupPathCollector;

import javax.swing.Icon;

public class ServerMachineNode extends BackupExplorerNodeBase
{

    public ServerMachineNode(BackupFile extFile)
    {
        super(extFile);

        applyNodeIcon(extFile);  
    }

    public ServerMachineNode(BackupFile extFile, BackupPathCollector bc, String parentPath)
    {
        super(extFile, bc, parentPath);

        applyNodeIcon(extFile);
    }

    public ServerMachineNode(BackupFile extFile, BackupPathCollector bc, Icon icon, String pp, boolean isParentNode, boolean isFile, boolean isRootNode)
    {
        super(extFile, bc, icon, pp, isParentNode, isFile, isRootNode);

        applyNodeIcon(extFile);  
    }

    public ServerMachineNode(BackupFile extFile, BackupPathCollector bc, Icon icon, String pp, boolean isParentNode, boolean isFile, boolean isRootNode, boolean directAdjust)
    {
        super(extFile, bc, icon, pp, isParentNode, isFile, isRootNode, directAdjust);

        applyNodeIcon(extFile);  
    }

    private void applyNodeIcon(BackupFile extFile)
    {
        // A null file leaves the icon chosen by the base constructor.
        if (extFile == null)
        {
            return;
        }

        String strExtType = extFile.getExtType();
        
        if (strExtType != null &&
                "MSSVR08_NODE_MACHINE".equals(strExtType))
        {
            icon = IconFactory.COMPUTER_ICON;
        }
    }

    protected BackupExplorerNodeBase createFileNode(BackupFile extFile)
    {
        String sPath = "";

        if (userObject instanceof BackupFile)
        {
            sPath = ((BackupFile)userObject).getFullPath();
        }

        return (BackupExplorerNodeBase)(new ServerMachineNode(extFile, collector, sPath));
    }

}
