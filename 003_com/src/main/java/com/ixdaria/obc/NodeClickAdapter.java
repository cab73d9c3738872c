/*
 * Mouse listener that, on each click, passes its LogRefresher owner and that owner's panel to
 * LogRefresher.onNodeClicked.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class NodeClickAdapter extends MouseAdapter
{
    private final LogRefresher owner;

    NodeClickAdapter(LogRefresher owner)
    {
        this.owner = owner;
    }

    public final void mouseClicked(MouseEvent e)
    {
        LogRefresher.onNodeClicked(owner, owner.panel);
    }

}
