/*
 * Forwards only SELECTED item events to onPrimaryItemSelected while the explorer's
 * listenersEnabled flag is on; deselection events are dropped.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RestoreSearchSelectListener implements ItemListener
{
	private final JRestoreSearchExplorer jRestoreSearchExplorer;

	RestoreSearchSelectListener (JRestoreSearchExplorer a)
	{
		jRestoreSearchExplorer = a;
	}

	public void itemStateChanged(ItemEvent aItemEvent)
	{
		if ((aItemEvent.getStateChange() == ItemEvent.SELECTED) && jRestoreSearchExplorer.listenersEnabled)
			jRestoreSearchExplorer.onPrimaryItemSelected(aItemEvent);
	}
}
