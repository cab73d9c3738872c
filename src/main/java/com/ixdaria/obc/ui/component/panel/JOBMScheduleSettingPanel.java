package com.ixdaria.obc.ui.component.panel;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The schedule page: the computer the set's scheduled backups run on (empty for any) and its
 * schedules, which can be removed.
 */
public class JOBMScheduleSettingPanel extends JOBMAttributeSettingPanel
{
	public JOBMScheduleSettingPanel(ArrayList backupSets)
	{
		super();
		addText("SCHEDULE_HOST", "COMPUTER_NAME");
		addList("DAILY_SCHEDULE", "DAILY");
		addList("WEEKLY_SCHEDULE", "WEEKLY");
		addList("MONTH_SCHEDULE", "MONTHLY");
		addList("CUSTOM_SCHEDULE", "CUSTOM");
	}

	public static JOBMSettingPanel create(ArrayList backupSets)
	{
		return new JOBMScheduleSettingPanel(backupSets);
	}

	/**
	 * Writes the page into the set, as the new backup set wizard does before it leaves the page.
	 */
	public void applySettings()
	{
		commit();
	}

	/**
	 * A schedule is shown by its name and start time.
	 */
	protected String describe(Element schedule)
	{
		String minute = schedule.getAttribute("MINUTE");
		return schedule.getAttribute("NAME") + " " + schedule.getAttribute("HOUR") + ":" + (minute.length() == 1 ? "0" : "") + minute;
	}
}
