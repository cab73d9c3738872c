/*
 * Mirrors schedule additions and removals from setting events into the schedule panel, ignoring
 * events whose object is not a Schedule.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.backup.Schedule;
import com.ixdaria.backup.SettingEvent;
import com.ixdaria.backup.ScheduleEventListenerBase;

class ScheduleEventAdapter extends ScheduleEventListenerBase
{
	private final JOBMScheduleSettingPanel panel;

	ScheduleEventAdapter(JOBMScheduleSettingPanel ipanelue)
	{
		panel = ipanelue;
	}

	public void objectAdded(SettingEvent e)
	{
		Object obj = e.getObject();
		if (obj instanceof Schedule)
		{
			panel.addSchedule((Schedule)obj);
		}
	}

	public void objectRemoved(SettingEvent e)
	{
		Object obj = e.getObject();
		if (obj instanceof Schedule)
		{
			// Removal passes the specific schedule, unlike retention policies, where a removal
			// refreshes the whole list.
			panel.removeSchedule((Schedule)obj);
		}
	}
}
