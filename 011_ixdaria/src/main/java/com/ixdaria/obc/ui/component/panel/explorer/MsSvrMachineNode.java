/*
 * Builds backup explorer nodes for server machines, giving a node the computer icon when its
 * backup file's extension type is MSSVR08_NODE_MACHINE. Each constructor calls the base
 * constructor first and then applyNodeIcon, so for machine nodes the computer icon replaces any
 * icon passed in. Child nodes are created only when the collector is a BackupJobContext; they
 * inherit it and take this node's full path as their parent path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupJobContext;

import javax.swing.Icon;

public class MsSvrMachineNode extends BackupObjectNode
{

    public MsSvrMachineNode(BackupFile extFile)
    {
        super(extFile);

        applyNodeIcon(extFile);  
    }

    public MsSvrMachineNode(BackupFile extFile, BackupJobContext bjc, String parentPath)
    {
        super(extFile, bjc, parentPath);

        applyNodeIcon(extFile);
    }

    public MsSvrMachineNode(BackupFile extFile, BackupJobContext bjc, Icon icon, String pp, boolean isParentNode, boolean isFile, boolean isRootNode)
    {
        super(extFile, bjc, icon, pp, isParentNode, isFile, isRootNode);

        applyNodeIcon(extFile);
    }

    public MsSvrMachineNode(BackupFile extFile, BackupJobContext bjc, Icon icon, String pp, boolean isParentNode, boolean isFile, boolean isRootNode, boolean directAdjust)
    {
        super(extFile, bjc, icon, pp, isParentNode, isFile, isRootNode, directAdjust);

        applyNodeIcon(extFile);
    }

    private void applyNodeIcon(BackupFile extFile)
    {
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
        if (!(collector instanceof BackupJobContext))
        {
            // With any other collector no child node is built and null is returned.
            return null;
        }

        if (userObject instanceof BackupFile)
        {
            sPath = ((BackupFile)userObject).getFullPath();
        }

        return (BackupExplorerNodeBase) (new MsSvrMachineNode(extFile, (BackupJobContext)collector, sPath));
    }

}
