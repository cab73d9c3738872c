package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Keeps one shortcut of the Windows file panel selected: a clicked item clears the others.
 */
class ShortcutItemListener implements ActionListener
{
	private final JWinFileBuSrcPanel panel;

	ShortcutItemListener(JWinFileBuSrcPanel panel)
	{
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e)
	{
		panel.deselectOthers(e.getSource());
	}
}
