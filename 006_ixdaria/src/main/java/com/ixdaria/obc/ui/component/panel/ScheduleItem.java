/*
 * Renders a Schedule as list text: toString combines the schedule's own string with a description
 * chosen by the backup set's application. describeForApplication picks an application-specific
 * method, which localizes the schedule type, appends the SEMICOLON message and then the recurrence
 * text from describeRecurrence. Recurrence text depends on the schedule's concrete class: daily,
 * weekly with day names, monthly by day number or by week and weekday, or custom with its own
 * description.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.backup.ExchangeDatabaseRestore;
import com.ixdaria.backup.MonthlySchedule;
import com.ixdaria.backup.CustomSchedule;
import com.ixdaria.backup.DailySchedule;
import com.ixdaria.backup.Schedule;
import com.ixdaria.backup.WeeklySchedule2;
import com.ixdaria.obc.ui.Messages;

import java.util.ArrayList;

class ScheduleItem
{
	protected Schedule schedule = null;

	/**
	 * Supplies the backup set whose application and version choose the description format.
	 */
	private final JOBMScheduleSettingPanel panel;

	public ScheduleItem(JOBMScheduleSettingPanel panel, Schedule schedule)
	{
		this.panel = panel;
		this.schedule = schedule;
	}

	public Schedule getSchedule()
	{
		return schedule;
	}

	/**
	 * Yields an empty string for schedule classes other than the four checked here.
	 */
	protected String describeRecurrence()
	{
		String picks = "";

		if (schedule instanceof DailySchedule)
		{
			picks = Messages.messages.getMessage("DAILY");
		}
		else if (schedule instanceof WeeklySchedule2)
		{
			WeeklySchedule2 rRule = (WeeklySchedule2)schedule;
			ArrayList dayPicks = new ArrayList(7);
			// Indices 0 to 6 run Sunday to Saturday, which fixes the order in which names appear.
			if (rRule.isDaySelected(0))
			{
				dayPicks.add(Messages.messages.getMessage("SUNDAY"));
			}
			if (rRule.isDaySelected(1))
			{
				dayPicks.add(Messages.messages.getMessage("MONDAY"));
			}
			if (rRule.isDaySelected(2))
			{
				dayPicks.add(Messages.messages.getMessage("TUESDAY"));
			}
			if (rRule.isDaySelected(3))
			{
				dayPicks.add(Messages.messages.getMessage("WEDNESDAY"));
			}
			if (rRule.isDaySelected(4))
			{
				dayPicks.add(Messages.messages.getMessage("THURSDAY"));
			}
			if (rRule.isDaySelected(5))
			{
				dayPicks.add(Messages.messages.getMessage("FRIDAY"));
			}
			if (rRule.isDaySelected(6))
			{
				dayPicks.add(Messages.messages.getMessage("SATURDAY"));
			}
			// Joins the names as " - " before the first, COMMA before each middle name and
			// AND_SIGN before the last. Example: Monday, Wednesday and Friday give " - " MONDAY
			// COMMA WEDNESDAY AND_SIGN FRIDAY, and WEEKLY is then prefixed. One day gives just " -
			// " and its name; no days leaves only the WEEKLY text.
			int size = dayPicks.size();
			if (size > 0)
			{
				picks = new StringBuffer().append(picks).append(" - ").append((String)dayPicks.get(0)).toString();
			}
			if (size > 1)
			{
				for (int i = 1; i < size - 1; i++)
				{
					picks = new StringBuffer().append(picks).append(Messages.messages.getMessage("COMMA")).append((String)dayPicks.get(i)).toString();
				}
				picks = new StringBuffer().append(picks).append(Messages.messages.getMessage("AND_SIGN")).append((String)dayPicks.get(size - 1)).toString();
			}

			picks = new StringBuffer().append(Messages.messages.getMessage("WEEKLY")).append(picks).toString();
		}
		else if (schedule instanceof MonthlySchedule)
		{
			MonthlySchedule mSchedule = (MonthlySchedule)schedule;

			String opt = "";
			// A positive day number selects the day-of-month form, so day 15 yields DAY_V0 with
			// "15"; zero or less falls back to the week-of-month and weekday form.
			if (mSchedule.getDay() > 0)
			{
				opt = new StringBuffer().append(Messages.messages.getMessage("DAY_V0", Integer.toString(mSchedule.getDay()))).toString();
			}
			else
			{
				opt = new StringBuffer().append(Messages.messages.getMessage("THE_V0_V1", JOBMScheduleSettingPanel.weekOfMonthName(mSchedule.getWeekOfMonth()), JOBMScheduleSettingPanel.dayOfWeekName(mSchedule.getDayOfWeek()))).toString();
			}

			picks = new StringBuffer().append(Messages.messages.getMessage("MONTHLY")).append(" - ").append(opt).toString();
		}
		else if (schedule instanceof CustomSchedule)
		{
			CustomSchedule cSchedule = (CustomSchedule)schedule;

			// Custom schedules supply their own text after the CUSTOM label.
			String opt = cSchedule.getDescription();

			picks = new StringBuffer().append(Messages.messages.getMessage("CUSTOM")).append(" - ").append(opt).toString();
		}

		return picks;
	}

	protected String describeDomino()
	{
		// Type codes other than DATABASE and LOG are shown unchanged.
		String type = schedule.getType();
		if ("DATABASE".equals(type))
		{
			type = Messages.messages.getMessage("BTYPE_LOTUS_DOMINO_DB");
		}
		else
		if ("LOG".equals(type))
		{
			type = Messages.messages.getMessage("BTYPE_LOTUS_DOMINO_LOG");
		}
		type = new StringBuffer().append(type).append(Messages.messages.getMessage("SEMICOLON")).toString();

		return new StringBuffer().append(type).append(describeRecurrence()).toString();
	}

	protected String describeNotes()
	{
		// Only DATABASE has a label here; every other type code stays raw.
		String type = schedule.getType();
		if ("DATABASE".equals(type))
		{
			type = Messages.messages.getMessage("BTYPE_LOTUS_NOTES_DB");
		}
		type = new StringBuffer().append(type).append(Messages.messages.getMessage("SEMICOLON")).toString();

		return new StringBuffer().append(type).append(describeRecurrence()).toString();
	}

	protected String describeExchange()
	{
		String type = schedule.getType();
		// The application version decides VSS mode, which uses its own set of labels.
		if (ExchangeDatabaseRestore.isVssMode(panel.backupSet.getApplicationVersion()))
		{
			if ("LOG".equals(type))
			{
				type = Messages.messages.getMessage("BTYPE_MSEX_VSS_INCREMENTAL");
			}
			else if ("DIFFERENTIAL".equals(type))
			{
				type = Messages.messages.getMessage("BTYPE_MSEX_VSS_DIFFERENTIAL");
			}
			else if ("COPY".equals(type))
			{
				type = Messages.messages.getMessage("BTYPE_MSEX_VSS_COPY");
			}
			else
			{
				// Any type not matched above, DATABASE included, is labelled full in VSS mode.
				type = Messages.messages.getMessage("BTYPE_MSEX_VSS_FULL");
			}
		}
		else
		{
			// Outside VSS mode only DATABASE and LOG are relabelled; other codes stay raw.
			if ("DATABASE".equals(type))
			{
				type = Messages.messages.getMessage("BTYPE_MSEX_FULL");
			}
			else
			if ("LOG".equals(type))
			{
				type = Messages.messages.getMessage("BTYPE_MSEX_INCREMENTAL");
			}
		}

		type = new StringBuffer().append(type).append(Messages.messages.getMessage("SEMICOLON")).toString();

		return new StringBuffer().append(type).append(describeRecurrence()).toString();
	}

	protected String describeSqlServer()
	{
		String type = schedule.getType();
		// Unmatched type codes pass through unchanged.
		if ("DATABASE".equals(type))
		{
			type = Messages.messages.getMessage("BTYPE_MSSQL_FULL");
		}
		else
		if ("DIFFERENTIAL".equals(type))
		{
			type = Messages.messages.getMessage("BTYPE_MSSQL_DIFF");
		}
		else
		if ("LOG".equals(type))
		{
			type = Messages.messages.getMessage("BTYPE_MSSQL_LOG");
		}
		type = new StringBuffer().append(type).append(Messages.messages.getMessage("SEMICOLON")).toString();

		return new StringBuffer().append(type).append(describeRecurrence()).toString();
	}

	protected String describeOracle()
	{
		// Follows the same pattern as the other application methods: DATABASE and LOG are labelled
		// and other codes stay raw.
		String type = schedule.getType();
		if ("DATABASE".equals(type))
		{
			type = Messages.messages.getMessage("BTYPE_ORACLE_DB");
		}
		else
		if ("LOG".equals(type))
		{
			type = Messages.messages.getMessage("BTYPE_ORACLE_LOG");
		}
		type = new StringBuffer().append(type).append(Messages.messages.getMessage("SEMICOLON")).toString();

		return new StringBuffer().append(type).append(describeRecurrence()).toString();
	}

	protected String describeForApplication()
	{
		String application = panel.backupSet.getApplication();

		// Matching uses the exact application name; any other application, null included, gets
		// recurrence text with no type prefix.
		if ("Lotus Domino".equals(application))
		{
			return describeDomino();
		}
		else
		if ("Lotus Notes".equals(application))
		{
			return describeNotes();
		}
		else
		if ("Microsoft Exchange Server".equals(application))
		{
			return describeExchange();
		}
		else
		if ("Microsoft SQL Server".equals(application))
		{
			return describeSqlServer();
		}
		else
		if ("Oracle Database Server".equals(application))
		{
			return describeOracle();
		}
		else
		{
			return describeRecurrence();
		}
	}

	public String toString()
	{
		// The schedule's own toString fills the first slot and the application-specific
		// description fills the second.
		return Messages.messages.getMessage("V0_TYPE_V1", schedule.toString(), describeForApplication());
	}
}
