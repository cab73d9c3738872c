/*
 * Tree selection listener that passes every selection change, together with its chooser, to the
 * static JTreeChooser handler.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class ChooserSelectionListener implements TreeSelectionListener
{
	private final JTreeChooser chooser;

	ChooserSelectionListener(JTreeChooser chooser)
	{
		this.chooser = chooser;
	}

	public void valueChanged(TreeSelectionEvent event)
	{
		JTreeChooser.handleValueChanged(this.chooser, event);
	}
}
