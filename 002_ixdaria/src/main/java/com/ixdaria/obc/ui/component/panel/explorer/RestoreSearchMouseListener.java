/*
 * Passes mouse clicks to the static JRestoreSearchExplorer.handleMouseClick together with the
 * owning explorer, ignoring clicks while its listenersEnabled flag is off.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RestoreSearchMouseListener extends MouseAdapter
{
	private final JRestoreSearchExplorer jRestoreSearchExplorer;

	RestoreSearchMouseListener (JRestoreSearchExplorer a)
	{
		jRestoreSearchExplorer = a;
	}

	/** Implem methods from MouseListener **/

	public void mouseClicked(MouseEvent aMouseEvent)
	{
		if (jRestoreSearchExplorer.listenersEnabled)
			JRestoreSearchExplorer.handleMouseClick(jRestoreSearchExplorer, aMouseEvent);
	}
}
