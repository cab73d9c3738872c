/*
 * toString combines the schedule's own text with describeType, which picks a product-specific
 * method from the backup set's product type. Each of those maps the schedule name to a localized
 * label and appends describeRecurrence, whose text depends on the runtime class of the schedule.
 * Labels and separators come from UIResources keys.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.CustomSchedule;
import com.ixdaria.obc.DailySchedule;
import com.ixdaria.obc.MonthlySchedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * ScheduleDescriptor builds the locale-specific text of a schedule
 * that is displayed in the user interface.
 */
class ScheduleDescriptor
{
	private final BackupScheduleListPanel backupSet;
	protected Schedule              schedule = null;

	public ScheduleDescriptor(BackupScheduleListPanel backupSet, Schedule schedule)
	{
		this.backupSet = backupSet;
		this.schedule  = schedule;
	}

	public final Schedule getSchedule()
	{
		return schedule;
	}

	/**
	 * Returns an empty string for a schedule of any other class.
	 */
	protected final String describeRecurrence()
	{
		String descriptor = "";

		// Checked in the order daily, weekly, monthly, custom; the first matching class decides.
		if ( schedule instanceof DailySchedule )
		{
			// Set as daily, just display everyday
			descriptor = UIResources.UI.getText( "DAILY" );
		}
		else if ( schedule instanceof WeeklySchedule2 )
		{
			// Set as weeks of days, just display those
			WeeklySchedule2 weeklySchedule = ( WeeklySchedule2 )schedule;
			List            days        = new ArrayList ( 7 );

			// isDaySelected takes a zero-based index, so Calendar's SUNDAY 1 to SATURDAY 7 become
			// 0 to 6; the days are listed Sunday first.
			if ( weeklySchedule.isDaySelected( Calendar.SUNDAY    - 1 ) )     { days.add( UIResources.UI.getText( "SUNDAY"    ) ); }
			if ( weeklySchedule.isDaySelected( Calendar.MONDAY    - 1 ) )     { days.add( UIResources.UI.getText( "MONDAY"    ) ); }
			if ( weeklySchedule.isDaySelected( Calendar.TUESDAY   - 1 ) )     { days.add( UIResources.UI.getText( "TUESDAY"   ) ); }
			if ( weeklySchedule.isDaySelected( Calendar.WEDNESDAY - 1 ) )     { days.add( UIResources.UI.getText( "WEDNESDAY" ) ); }
			if ( weeklySchedule.isDaySelected( Calendar.THURSDAY  - 1 ) )     { days.add( UIResources.UI.getText( "THURSDAY"  ) ); }
			if ( weeklySchedule.isDaySelected( Calendar.FRIDAY    - 1 ) )     { days.add( UIResources.UI.getText( "FRIDAY"    ) ); }
			if ( weeklySchedule.isDaySelected( Calendar.SATURDAY  - 1 ) )     { days.add( UIResources.UI.getText( "SATURDAY"  ) ); }

			// Joins the names as a list: Monday, Wednesday and Friday give " - Monday" + COMMA +
			// "Wednesday" + AND_SIGN + "Friday"; one day gives only " - Monday", and none leaves
			// the suffix empty.
			int size = days.size();

			if ( size > 0 )
			{
				// First
				descriptor = descriptor + " - " + ( String )days.get( 0 );
			}
			if ( size > 1 )
			{
				// Middle
				for ( int i = 1; i < size - 1; i++ )
				{
					descriptor = descriptor + UIResources.UI.getText( "COMMA" ) + ( String )days.get( i );
				}
				// Last
				descriptor = descriptor + UIResources.UI.getText( "AND_SIGN" ) + ( String )days.get( size - 1 );
			}

			// The WEEKLY label is prefixed last, so it comes before the day list.
			descriptor = UIResources.UI.getText( "WEEKLY" ) + descriptor;
		}
		else if ( schedule instanceof MonthlySchedule )
		{
			// Set as a day of the month or occurrence of a type of day in a month, just display it
			MonthlySchedule monthlySchedule = ( MonthlySchedule )schedule;
			String          day             = null;
			// A positive day of month takes priority, so 15 fills DAY_V0 with "15"; otherwise the
			// occurrence and day type are translated and filled into THE_V0_V1.
			if ( monthlySchedule.getDayOfMonth() > 0 )
			{
				day = UIResources.UI.formatWithValue( "DAY_V0", Integer.toString( monthlySchedule.getDayOfMonth() ) );
			}
			else
			{
				day = UIResources.UI.formatWithValues( "THE_V0_V1", BackupScheduleListPanel.translateOccurrence( monthlySchedule.getOccurrence() ), BackupScheduleListPanel.translateDayType( monthlySchedule.getDayType() ) );
			}
			descriptor = UIResources.UI.getText( "MONTHLY" ) + " - " + day;
		}
		else if ( schedule instanceof CustomSchedule )
		{
			// Custom schedule, display its description as is
			CustomSchedule customSchedule = ( CustomSchedule )schedule;
			descriptor = UIResources.UI.getText( "CUSTOM" ) + " - " + customSchedule.getDescription();
		}

		return descriptor;
	}

	protected final String describeLotusDomino()
	{
		// Names other than DATABASE and LOG are shown unchanged; the label, the SEMICOLON text and
		// the recurrence are then concatenated.
		String name = schedule.getName();
		if      ( "DATABASE".equals( name ) )   name = UIResources.UI.getText( "BTYPE_LOTUS_DOMINO_DB"  );
		else if ( "LOG".equals( name ) )        name = UIResources.UI.getText( "BTYPE_LOTUS_DOMINO_LOG" );

		String  descriptor = name + UIResources.UI.getText( "SEMICOLON" );
		descriptor = descriptor + describeRecurrence();

		return descriptor;
	}

	protected final String describeLotusNotes()
	{
		// Only DATABASE is translated here; any other name is shown unchanged.
		String name = schedule.getName();
		if      ( "DATABASE".equals( name ) )   name = UIResources.UI.getText( "BTYPE_LOTUS_NOTES_DB"  );

		String  descriptor = name + UIResources.UI.getText( "SEMICOLON" );
		descriptor = descriptor + describeRecurrence();

		return descriptor;
	}

	protected final String describeExchange()
	{
		String name = schedule.getName();
		// DATABASE maps to the full-backup label and LOG to the incremental one.
		if      ( "DATABASE".equals( name ) )     name = UIResources.UI.getText( "BTYPE_MSEX_FULL"        );
		else if ( "LOG".equals( name ) )          name = UIResources.UI.getText( "BTYPE_MSEX_INCREMENTAL" );

		String  descriptor = name + UIResources.UI.getText( "SEMICOLON" );
		descriptor = descriptor + describeRecurrence();

		return descriptor;
	}

	protected final String describeMssql()
	{
		// Three names are translated, including DIFFERENTIAL; any others pass through unchanged.
		String name = schedule.getName();
		if      ( "DATABASE".equals( name ) )     name = UIResources.UI.getText( "BTYPE_MSSQL_FULL"   );
		else if ( "DIFFERENTIAL".equals( name ) ) name = UIResources.UI.getText( "BTYPE_MSSQL_DIFF"   );
		else if ( "LOG".equals( name ) )          name = UIResources.UI.getText( "BTYPE_MSSQL_LOG"    );

		String  descriptor = name + UIResources.UI.getText( "SEMICOLON" );
		descriptor = descriptor + describeRecurrence();

		return descriptor;
	}

	protected final String describeOracle()
	{
		String name = schedule.getName();
		if      ( "DATABASE".equals( name ) )   name = UIResources.UI.getText( "BTYPE_ORACLE_DB"  );
		else if ( "LOG".equals( name ) )        name = UIResources.UI.getText( "BTYPE_ORACLE_LOG" );

		String  descriptor = name + UIResources.UI.getText( "SEMICOLON" );
		descriptor = descriptor + describeRecurrence();

		return descriptor;
	}

	protected final String describeType()
	{
		// Compared by exact string; a product that matches none of these gets the recurrence
		// alone, with no name prefix.
		String product = backupSet.product.getBackupType();

		if      ( "Lotus Domino".equals( product ) )                return describeLotusDomino();
		else if ( "Lotus Notes".equals( product ) )                 return describeLotusNotes();
		else if ( "Microsoft Exchange Server".equals( product ) )   return describeExchange();
		else if ( "Microsoft SQL Server".equals( product ) )        return describeMssql();
		else if ( "Oracle Database Server".equals( product ) )      return describeOracle();

		return describeRecurrence();
	}

	public final String toString()
	{
		// Fills V0_TYPE_V1 with the schedule's own toString and the type text.
		return UIResources.UI.formatWithValues( "V0_TYPE_V1", schedule.toString(), describeType() );
	}
}
