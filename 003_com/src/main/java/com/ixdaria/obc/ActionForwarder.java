/*
 * Forwards an action event to its owning browser, which shows details for the node currently
 * selected in that browser's tree.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener
{
    private final SearchableBrowser owner;
    
    ActionForwarder(SearchableBrowser browser)
    {
        owner = browser;
    }
    
    public final void actionPerformed(ActionEvent e)
    {
        owner.showDetails(owner.tree.getSelectedNode());
    }
}
