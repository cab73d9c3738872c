/*
 * Tree expansion listener that passes each expansion event, with its chooser, to the static
 * JTreeChooser handler.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class ChooserExpansionListener implements TreeExpansionListener
{
	private final JTreeChooser chooser;

	ChooserExpansionListener(JTreeChooser chooser)
	{
		this.chooser = chooser;
	}

	public void treeExpanded(TreeExpansionEvent event)
	{
		JTreeChooser.handleTreeExpanded(this.chooser, event);
	}

	/**
	 * Collapsing needs no handling here, so nothing is forwarded.
	 */
	public void treeCollapsed(TreeExpansionEvent event)
	{
	}
}
