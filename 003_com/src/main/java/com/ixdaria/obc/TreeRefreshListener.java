/*
 * Action listener that refreshes the owner panel's tree at the path currently selected in its tree
 * loader.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TreeRefreshListener implements ActionListener 
{
    private final BasePanel owner;

    TreeRefreshListener(BasePanel panel)
    {
        this.owner = panel;
    }

    public final void actionPerformed(ActionEvent evt)
    {
        owner.refreshTree(owner.treeLoader.getSelectedPath());
    }
}
