package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Switches the monthly panel between Day of Month and Day of Week when the radio button changes.
 */
class DayTypeChangeListener implements ItemListener
{
	private final JMonthlyDayPanel panel;

	DayTypeChangeListener(JMonthlyDayPanel panel)
	{
		this.panel = panel;
	}

	public void itemStateChanged(ItemEvent e)
	{
		JMonthlyDayPanel.dispatchItemEvent(panel, e);
	}
}
