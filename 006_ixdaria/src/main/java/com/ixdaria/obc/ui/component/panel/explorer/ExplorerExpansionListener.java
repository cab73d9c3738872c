/*
 * Tree expansion listener that hands each expansion event to the static JTreeExplorer forwarder
 * along with its explorer.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class ExplorerExpansionListener implements TreeExpansionListener
{
	private final JTreeExplorer explorer;


	ExplorerExpansionListener(JTreeExplorer explorer)
	{
		this.explorer = explorer;
	}


	public void treeExpanded(TreeExpansionEvent event)
	{
		JTreeExplorer.forwardExpanded(this.explorer, event);
	}


	/**
	 * Collapse events are ignored, so no forwarding happens.
	 */
	public void treeCollapsed(TreeExpansionEvent event)
	{
	}
}
