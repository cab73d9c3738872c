package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Keeps one shortcut of the Mac file panel selected: a clicked item clears the others.
 */
class ShortcutListener implements ActionListener
{
	private final JMacFileBuSrcPanel panel;

	ShortcutListener(JMacFileBuSrcPanel panel)
	{
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e)
	{
		panel.clearSelectionExcept(e.getSource());
	}
}
