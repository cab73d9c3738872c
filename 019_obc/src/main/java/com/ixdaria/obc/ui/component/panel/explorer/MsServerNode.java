/*
 * A decrypt-job tree node that shows the computer icon for MSSVR08_NODE_MACHINE entries. Each
 * constructor hands its arguments to BaseVmNode and then applies this icon rule. Children are
 * built as this same class and share the parent's DecryptJob.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.obc.DecryptJob;
import com.ixdaria.obc.ExplorerData;

import javax.swing.Icon;

public class MsServerNode extends BaseVmNode
{
    public MsServerNode(ExplorerData explorerdata)
    {
        super(explorerdata);
        updateIcon(explorerdata);
    }

    public MsServerNode(ExplorerData explorerdata, DecryptJob decryptjob, String s)
    {
        super(explorerdata, decryptjob, s);
        updateIcon(explorerdata);
    }

    public MsServerNode(ExplorerData explorerdata, DecryptJob decryptjob, Icon icon, String s, boolean flag, boolean flag1, boolean flag2)
    {
        super(explorerdata, decryptjob, icon, s, flag, flag1, flag2);
        updateIcon(explorerdata);
    }

    public MsServerNode(ExplorerData explorerdata, DecryptJob decryptjob, Icon icon, String s, boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
        super(explorerdata, decryptjob, icon, s, flag, flag1, flag2, flag3);
        updateIcon(explorerdata);
    }

    /**
     * Null data, a null node type or any other type keeps the icon chosen by the superclass
     * constructor.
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
        // Children need a DecryptJob, so any other job, or no job, yields null instead of a child.
        if (!(job instanceof DecryptJob))
        {
            return null;
        }
        if (userObject instanceof ExplorerData)
        {
            // The child's string is this node's path, or an empty string when the user object is
            // not ExplorerData.
            s = ((ExplorerData)userObject).getPath();
        }
        return new MsServerNode(explorerdata, (DecryptJob)job, s);
    }
}
