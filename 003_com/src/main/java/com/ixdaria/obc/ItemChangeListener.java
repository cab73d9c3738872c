/*
 * Forwards item selection changes to RecurrencePanel.dispatchModeChanged, but only while its panel
 * is in monthly mode; events arriving otherwise are ignored.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener implements ItemListener
{
	private final RecurrencePanel panel;

	ItemChangeListener(RecurrencePanel panel)
	{
		this.panel = panel;
	}

	public final void itemStateChanged(ItemEvent e)
	{
		if (!panel.monthlyMode)
		{
			return;
		}

		RecurrencePanel.dispatchModeChanged(panel, e);
	}

	public void onCreated(PayloadEvent2 event)
	{
	}

	public void onUpdated(PayloadEvent2 event)
	{
	}

	public void onDeleted(PayloadEvent2 event)
	{
	}
}
