/*
 * Forwards only SELECTED item events to the explorer's onSecondaryItemSelected, and only while its
 * listenersEnabled flag is set; deselection events and events arriving while it is disabled are
 * dropped.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RestoreSearchDeselectListener implements ItemListener
{
	private final JRestoreSearchExplorer jRestoreSearchExplorer;

	RestoreSearchDeselectListener (JRestoreSearchExplorer a)
	{
		jRestoreSearchExplorer = a;
	}

	public void itemStateChanged(ItemEvent aItemEvent)
	{
		if ((aItemEvent.getStateChange() == ItemEvent.SELECTED) && jRestoreSearchExplorer.listenersEnabled)
			jRestoreSearchExplorer.onSecondaryItemSelected(aItemEvent);
	}
}
