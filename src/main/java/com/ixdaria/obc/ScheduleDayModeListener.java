package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Switches the schedule day panel between its day-of-month and its weekday controls when the
 * day-of-month radio button is selected or deselected.
 */
class ScheduleDayModeListener implements ItemListener
{
	private final ScheduleDayPanel panel;

	ScheduleDayModeListener(ScheduleDayPanel panel)
	{
		this.panel = panel;
	}

	public final void itemStateChanged(ItemEvent e)
	{
		ScheduleDayPanel.dispatchItemEvent(panel, e);
	}
}
