/*
 * Mouse listener that forwards only mouse presses to the static JTreeExplorer forwarder. Other
 * mouse events keep MouseAdapter's empty defaults.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ExplorerMouseListener extends MouseAdapter
{
	private final JTreeExplorer explorer;


	ExplorerMouseListener(JTreeExplorer explorer)
	{
		this.explorer = explorer;
	}


	public void mousePressed(MouseEvent event)
	{
		JTreeExplorer.forwardMouseEvent(this.explorer, event);
	}
}
