/*
 * Forwards tree expansions to the chooser's static expansion handler so it can react to a newly
 * opened branch. Collapse events are ignored.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class TreeChooserExpansionListener implements TreeExpansionListener
{
	private final JTreeChooser chooser;

	TreeChooserExpansionListener( final JTreeChooser chooser )
	{
		this.chooser = chooser;
	}

	public void treeExpanded( TreeExpansionEvent e )
	{
		JTreeChooser.handleExpansion( chooser, e );
	} /* End of treeExpanded() */

	public void treeCollapsed( TreeExpansionEvent e )
	{
	} /* End of treeCollapsed() */
}
