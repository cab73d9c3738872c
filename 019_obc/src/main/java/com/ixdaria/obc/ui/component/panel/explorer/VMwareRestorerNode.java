/*
 * A restore-job tree node that sets its icon from the node type (hypervisor, VM folder or VM
 * file). It passes its fileNode setting to every child, so a whole subtree agrees on whether VM
 * file entries can expand.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.obc.ExplorerData;
import com.ixdaria.obc.JobInfo;

import javax.swing.Icon;

public class VMwareRestorerNode extends FileTreeNode
{
    public VMwareRestorerNode(ExplorerData explorerdata, JobInfo jobinfo, String s, boolean flag)
    {
        super(explorerdata, jobinfo, s);
        // Must be set before updateIcon runs, because its VMFILE_NODE branch reads fileNode.
        fileNode = flag;
        updateIcon(explorerdata);
    }

    public VMwareRestorerNode(ExplorerData explorerdata, JobInfo jobinfo, Icon icon, String s, boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4)
    {
        super(explorerdata, jobinfo, icon, s, flag, flag1, flag2, flag3);
        fileNode = flag4;
        updateIcon(explorerdata);
    }

    private void updateIcon(ExplorerData explorerdata)
    {
        if (explorerdata == null)
        {
            return;
        }
        String s = explorerdata.getNodeType();
        // A null or unrecognized type keeps the icon from the superclass constructor.
        if ("HYPERVISOR_NODE".equals(s))
        {
            icon = JVMwareTreeRestorer.serverIcon;
        }
        else if ("VMFOLDER_NODE".equals(s))
        {
            icon = JVMwareTreeRestorer.vmIcon;
        }
        else if ("VMFILE_NODE".equals(s))
        {
            icon = IconFactory.FILE_ICON;
            // With fileNode true, VM file entries become leaves; otherwise they stay expandable.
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
        return new VMwareRestorerNode(explorerdata, jobInfo, s, fileNode);
    }
}
