/*
 * Tree selection listener that hands every selection change, along with its explorer, to the
 * static JTreeExplorer forwarder.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class ExplorerSelectionListener implements TreeSelectionListener
{
	private final JTreeExplorer explorer;


	ExplorerSelectionListener(JTreeExplorer explorer)
	{
		this.explorer = explorer;
	}


	public void valueChanged(TreeSelectionEvent event)
	{
		JTreeExplorer.forwardSelectionChanged(this.explorer, event);
	}
}
