/*
 * Builds the text shown for a backup schedule. getDescription picks a builder from the owner's
 * backup set type. Each builder turns the schedule name into a translated type label, adds the
 * SEMICOLON message, and appends getScheduleDescription, which describes daily, weekly, monthly or
 * custom timing from message resources. toString wraps the schedule's own text and that
 * description.
 */
package com.ixdaria.obc;

import java.util.ArrayList;

class ScheduleDescriber
{
	protected BackupSchedule2 schedule;
	private final ScheduleOwner owner;

	public ScheduleDescriber(ScheduleOwner owner, BackupSchedule2 schedule)
	{
		this.owner = owner;
		this.schedule = null;
		this.schedule = schedule;
	}

	public final BackupSchedule2 getSchedule()
	{
		return schedule;
	}

	/**
	 * Returns "" for a schedule that is none of the four handled kinds.
	 */
	protected final String getScheduleDescription()
	{
		String desc = "";

		if (schedule instanceof DailySchedule)
		{
			desc = UIRes.messages.getMessage("DAILY");
		}
		else if (schedule instanceof WeeklySchedule2)
		{
			WeeklySchedule2 weekly = (WeeklySchedule2) schedule;

			// Days are numbered from 0 (Sunday) to 6 (Saturday).
			ArrayList d = new ArrayList(7);
			if (weekly.isDaySelected(0))
			{
				d.add(UIRes.messages.getMessage("SUNDAY"));
			}

			if (weekly.isDaySelected(1))
			{
				d.add(UIRes.messages.getMessage("MONDAY"));
			}

			if (weekly.isDaySelected(2))
			{
				d.add(UIRes.messages.getMessage("TUESDAY"));
			}

			if (weekly.isDaySelected(3))
			{
				d.add(UIRes.messages.getMessage("WEDNESDAY"));
			}

			if (weekly.isDaySelected(4))
			{
				d.add(UIRes.messages.getMessage("THURSDAY"));
			}

			if (weekly.isDaySelected(5))
			{
				d.add(UIRes.messages.getMessage("FRIDAY"));
			}

			if (weekly.isDaySelected(6))
			{
				d.add(UIRes.messages.getMessage("SATURDAY"));
			}

			// For days 1, 3 and 5 the result is the WEEKLY message, " - ", MONDAY, COMMA,
			// WEDNESDAY, AND_SIGN and FRIDAY, each a translated message. A single day gets no
			// separators, and no selected day leaves only the WEEKLY message.
			int numDays = d.size();
			if (numDays > 0)
			{
				desc = new StringBuffer().append(desc).append(" - ").append((String) d.get(0)).toString();
			}
			if (numDays > 1)
			{

				for (int i = 1; i < numDays - 1; i++)
				{
					desc = new StringBuffer().append(desc).append(UIRes.messages.getMessage("COMMA")).append((String) d.get(i)).toString();
				}

				desc = new StringBuffer().append(desc).append(UIRes.messages.getMessage("AND_SIGN")).append((String) d.get(numDays - 1)).toString();
			}

			desc = new StringBuffer().append(UIRes.messages.getMessage("WEEKLY")).append(desc).toString();
		}
		else if (schedule instanceof MonthlySchedule)
		{
			MonthlySchedule monthly = (MonthlySchedule) schedule;

			String d = null;
			// A positive day of month fills DAY_V0 with that number. Otherwise THE_V0_V1 is filled
			// from translateNth of getDayName and translateDay of getDayType.
			if (monthly.getDayOfMonth() > 0)
			{
				d = UIRes.messages.getMessage("DAY_V0", Integer.toString(monthly.getDayOfMonth()));
			}
			else
			{
				String type = ScheduleOwner.translateNth(monthly.getDayName());
				d = UIRes.messages.getMessage("THE_V0_V1", type, ScheduleOwner.translateDay(monthly.getDayType()));
			}

			desc = new StringBuffer().append(UIRes.messages.getMessage("MONTHLY")).append(" - ").append(d).toString();
		}
		else if (schedule instanceof CustomSchedule)
		{
			CustomSchedule custom = (CustomSchedule) schedule;
			desc = new StringBuffer().append(UIRes.messages.getMessage("CUSTOM")).append(" - ").append(custom.getDate()).toString();
		}

		return desc;
	}

	/**
	 * Labels DATABASE and LOG; any other name is shown unchanged before the SEMICOLON message.
	 */
	protected final String getLotusDominoDescription()
	{
		String typeName = schedule.getName();

		if ("DATABASE".equals(typeName))
		{
			typeName = UIRes.messages.getMessage("BTYPE_LOTUS_DOMINO_DB");
		}
		else if ("LOG".equals(typeName))
		{
			typeName = UIRes.messages.getMessage("BTYPE_LOTUS_DOMINO_LOG");
		}

		typeName = new StringBuffer().append(typeName).append(UIRes.messages.getMessage("SEMICOLON")).toString();

		return new StringBuffer().append(typeName).append(getScheduleDescription()).toString();
	}

	/**
	 * Only DATABASE is translated here; LOG and other names stay as stored.
	 */
	protected final String getLotusNotesDescription()
	{
		String typeName = schedule.getName();

		if ("DATABASE".equals(typeName))
		{
			typeName = UIRes.messages.getMessage("BTYPE_LOTUS_NOTES_DB");
		}

		typeName = new StringBuffer().append(typeName).append(UIRes.messages.getMessage("SEMICOLON")).toString();

		return new StringBuffer().append(typeName).append(getScheduleDescription()).toString();
	}

	/**
	 * When ExchangeBackupJob.isExchange2010 accepts the app version, LOG, DIFFERENTIAL and COPY
	 * get their own labels and every other name, DATABASE included, gets the full label. For other
	 * versions only DATABASE and LOG are translated.
	 */
	protected final String getExchangeDescription()
	{
		String typeName = schedule.getName();
		if (ExchangeBackupJob.isExchange2010(owner.backupSet.getAppVersion()))
		{
			if ("LOG".equals(typeName))
			{
				typeName = UIRes.messages.getMessage("BTYPE_MSEX_VSS_INCREMENTAL");
			}
			else if ("DIFFERENTIAL".equals(typeName))
			{
				typeName = UIRes.messages.getMessage("BTYPE_MSEX_VSS_DIFFERENTIAL");
			}
			else if ("COPY".equals(typeName))
			{
				typeName = UIRes.messages.getMessage("BTYPE_MSEX_VSS_COPY");
			}
			else
			{
				typeName = UIRes.messages.getMessage("BTYPE_MSEX_VSS_FULL");
			}
		}
		else
		{
			if ("DATABASE".equals(typeName))
			{
				typeName = UIRes.messages.getMessage("BTYPE_MSEX_FULL");
			}
			else if ("LOG".equals(typeName))
			{
				typeName = UIRes.messages.getMessage("BTYPE_MSEX_INCREMENTAL");
			}
		}

		typeName = new StringBuffer().append(typeName).append(UIRes.messages.getMessage("SEMICOLON")).toString();

		return new StringBuffer().append(typeName).append(getScheduleDescription()).toString();
	}

	/**
	 * Maps DATABASE, DIFFERENTIAL and LOG; other names are kept raw.
	 */
	protected final String getSqlServerDescription()
	{
		String typeName = schedule.getName();

		if ("DATABASE".equals(typeName))
		{
			typeName = UIRes.messages.getMessage("BTYPE_MSSQL_FULL");
		}
		else if ("DIFFERENTIAL".equals(typeName))
		{
			typeName = UIRes.messages.getMessage("BTYPE_MSSQL_DIFF");
		}
		else if ("LOG".equals(typeName))
		{
			typeName = UIRes.messages.getMessage("BTYPE_MSSQL_LOG");
		}

		typeName = new StringBuffer().append(typeName).append(UIRes.messages.getMessage("SEMICOLON")).toString();

		return new StringBuffer().append(typeName).append(getScheduleDescription()).toString();
	}

	protected final String getOracleDescription()
	{
		String typeName = schedule.getName();

		if ("DATABASE".equals(typeName))
		{
			typeName = UIRes.messages.getMessage("BTYPE_ORACLE_DB");
		}
		else if ("LOG".equals(typeName))
		{
			typeName = UIRes.messages.getMessage("BTYPE_ORACLE_LOG");
		}

		typeName = new StringBuffer().append(typeName).append(UIRes.messages.getMessage("SEMICOLON")).toString();

		return new StringBuffer().append(typeName).append(getScheduleDescription()).toString();
	}

	/**
	 * Matches the owner's exact type string; any other type gets the bare schedule description
	 * with no type label.
	 */
	protected final String getDescription()
	{
		String type = owner.backupSet.getType();

		if ("Lotus Domino".equals(type))
		{
			return getLotusDominoDescription();
		}
		else if ("Lotus Notes".equals(type))
		{
			return getLotusNotesDescription();
		}
		else if ("Microsoft Exchange Server".equals(type))
		{
			return getExchangeDescription();
		}
		else if ("Microsoft SQL Server".equals(type))
		{
			return getSqlServerDescription();
		}
		else if ("Oracle Database Server".equals(type))
		{
			return getOracleDescription();
		}

		return getScheduleDescription();
	}

	/**
	 * Fills V0_TYPE_V1 with the schedule's own toString and the description.
	 */
	public final String toString()
	{
		return UIRes.messages.getMessage("V0_TYPE_V1", schedule.toString(), getDescription());
	}
}
