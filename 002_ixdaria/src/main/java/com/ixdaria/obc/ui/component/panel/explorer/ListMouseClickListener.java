/*
 * Passes mouse clicks on the list to the explorer's static dispatcher, but only while the
 * explorer's loading flag is true.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ListMouseClickListener extends MouseAdapter
{
	private final JVMListExplorer explorer;

	ListMouseClickListener(JVMListExplorer explorer)
	{
		super();
		this.explorer = explorer;
	}

    public void mouseClicked(MouseEvent e) {
    	if (explorer.loading) {
    		JVMListExplorer.dispatchMouseEvent(explorer, e);
    	}
    }
}
