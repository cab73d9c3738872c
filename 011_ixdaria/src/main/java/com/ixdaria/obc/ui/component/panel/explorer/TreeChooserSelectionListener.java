/*
 * Forwards every tree selection change to the chooser's static selection handler.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeChooserSelectionListener implements TreeSelectionListener
{
	private final JTreeChooser chooser;

	TreeChooserSelectionListener( final JTreeChooser chooser )
	{
		this.chooser = chooser;
	}

	public void valueChanged( TreeSelectionEvent e )
	{
		JTreeChooser.handleSelection( chooser, e );
	} /* End of valueChanged() */
}
