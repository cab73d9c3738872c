/*
 * A decrypt-job tree node for hypervisor, VM folder and VM file entries. Its icon follows its node
 * type, and its file entries may be made unexpandable. The fileNode setting is passed unchanged to
 * every child it creates.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.obc.DecryptJob;
import com.ixdaria.obc.ExplorerData;

import javax.swing.Icon;

public class VMwareDecrypterNode extends BaseVmNode
{
    public VMwareDecrypterNode(ExplorerData explorerdata, DecryptJob decryptjob, String s, boolean flag)
    {
        super(explorerdata, decryptjob, s);
        // Set before updateIcon runs, because updateIcon reads fileNode to decide whether a file
        // entry can expand.
        fileNode = flag;
        updateIcon(explorerdata);
    }

    public VMwareDecrypterNode(ExplorerData explorerdata, DecryptJob decryptjob, Icon icon, String s, boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4)
    {
        super(explorerdata, decryptjob, icon, s, flag, flag1, flag2, flag3);
        fileNode = flag4;
        updateIcon(explorerdata);
    }

    private void updateIcon(ExplorerData explorerdata)
    {
        // Leaves the icon alone once the node is initialized or when there is no data.
        if (initialized || explorerdata == null)
        {
            return;
        }
        String s = explorerdata.getNodeType();
        if ("HYPERVISOR_NODE".equals(s))
        {
            icon = JVMwareTreeDecrypter.serverIcon;
        }
        else if ("VMFOLDER_NODE".equals(s))
        {
            icon = JVMwareTreeDecrypter.vmIcon;
        }
        else if ("VMFILE_NODE".equals(s))
        {
            icon = IconFactory.FILE_ICON;
            expandable = !fileNode;
        }
    }

    protected FileTreeNode createChildNode(ExplorerData explorerdata)
    {
        String s = "";
        if (userObject instanceof ExplorerData)
        {
            s = ((ExplorerData)userObject).getPath();
        }
        // Casts the job to DecryptJob and passes this node's path as the child's string.
        return new VMwareDecrypterNode(explorerdata, (DecryptJob)job, s, fileNode);
    }
}
