/*
 * Forwards mouse clicks to JRestoreSearchExplorer.handleMouseClicked once the explorer is
 * initialized; earlier clicks are dropped.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SearchMouseListener extends MouseAdapter
{
    private final JRestoreSearchExplorer explorer;

    SearchMouseListener(JRestoreSearchExplorer explorer)
    {
        super();
        this.explorer = explorer;
    }

    public void mouseClicked( MouseEvent e )
    {
    	if (explorer.initialized) JRestoreSearchExplorer.handleMouseClicked(explorer, e);
    }
}
