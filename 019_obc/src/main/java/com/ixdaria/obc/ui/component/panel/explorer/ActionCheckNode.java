/*
 * A file tree node that asks its job whether this node's path may be copied or moved. When the job
 * or the explorer data is missing, both answers are false.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.ExplorerData;
import com.ixdaria.obc.JobInfo;

public class ActionCheckNode extends FileTreeNode
{
    public ActionCheckNode(ExplorerData explorerdata, JobInfo jobinfo, String s)
    {
        super(explorerdata, jobinfo, s);
    }

    protected boolean canCopy()
    {
        ExplorerData explorerdata = getExplorerData();
        return jobInfo != null ? explorerdata != null ? jobInfo.canCopy(explorerdata.getPath()) : false : false;
    }

    protected boolean canMove()
    {
        ExplorerData explorerdata = getExplorerData();
        return jobInfo != null ? explorerdata != null ? jobInfo.canMove(explorerdata.getPath()) : false : false;
    }
}
