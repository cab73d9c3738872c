/*
 * A restore-job tree node that uses the computer icon for MSSVR08_NODE_MACHINE entries and
 * otherwise keeps the superclass icon. Each constructor defers to FileTreeNode and then applies
 * the icon rule. createChildNode builds children of this same class with the same job, so the rule
 * applies throughout the subtree.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.obc.ExplorerData;
import com.ixdaria.obc.JobInfo;

import javax.swing.Icon;

public class MsServerRestoreNode extends FileTreeNode
{
    public MsServerRestoreNode(ExplorerData explorerdata)
    {
        super(explorerdata);
        updateIcon(explorerdata);
    }

    public MsServerRestoreNode(ExplorerData explorerdata, JobInfo jobinfo, String s)
    {
        super(explorerdata, jobinfo, s);
        updateIcon(explorerdata);
    }

    public MsServerRestoreNode(ExplorerData explorerdata, JobInfo jobinfo, Icon icon, String s, boolean flag, boolean flag1, boolean flag2)
    {
        super(explorerdata, jobinfo, icon, s, flag, flag1, flag2);
        updateIcon(explorerdata);
    }

    public MsServerRestoreNode(ExplorerData explorerdata, JobInfo jobinfo, Icon icon, String s, boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
        super(explorerdata, jobinfo, icon, s, flag, flag1, flag2, flag3);
        updateIcon(explorerdata);
    }

    /**
     * Null data, or a null or different node type, leaves the icon unchanged.
     */
    private void updateIcon(ExplorerData explorerdata)
    {
        if (explorerdata == null)
        {
            return;
        }
        String s = explorerdata.getNodeType();
        if (s != null)
        {
            if ("MSSVR08_NODE_MACHINE".equals(s))
            {
                icon = IconFactory.COMPUTER_ICON;
            }
        }
    }

    protected FileTreeNode createChildNode(ExplorerData explorerdata)
    {
        String s = "";
        // The child receives this node's path, or an empty string when the user object is not
        // ExplorerData.
        if (userObject instanceof ExplorerData)
        {
            s = ((ExplorerData)userObject).getPath();
        }
        return new MsServerRestoreNode(explorerdata, jobInfo, s);
    }
}
