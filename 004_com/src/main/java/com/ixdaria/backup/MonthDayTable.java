package com.ixdaria.backup;

import com.ixdaria.obc.MonthDay;
import com.ixdaria.obc.MonthlySchedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the days within a month as MonthDays
 */
class MonthDayTable
{
	private int             month, year;
	private MonthDay[]      days;
	private final MonthlySchedule monthly;

	/**
	 * Month is passed unchanged to MonthDay but shifted by one for getDaysInMonth.
	 */
	public MonthDayTable( MonthlySchedule monthly, int month, int year )
	{
		this.monthly    = monthly;
		this.month      = month;
		this.year       = year;

		initDays();
	}	

	/**
	 * Write all days as MonthDays into our days array
	 */
	public final void initDays()
	{
		// Allocate the MonthDay array
		int lastDay = DateUtil.getDaysInMonth( month + 1, year );
		days        = new MonthDay [ lastDay ];

		// Initialize the MonthDays
		for ( int i = 0; i < lastDay; i++ )
		{
			// Day numbers run from 1 to lastDay; array index is day number minus one.
			MonthDay day = new MonthDay( monthly, i + 1, month, year );
			days[ i ] = day;
		}
	}

	/**
	 * Count and get the materialized date in the day of month that matches
	 * what is wanted
	 * @param dayOfWeek String representation of the day
	 * @param occurrence specifies if First, Last ... etc
	 * @return The value of the day in the month, or -1 if there is none
	 */
	public final long findDayOfOccurrence( String dayOfWeek, String occurrence )
	{
		// Matches are kept in month order, so "Last" takes the final one. An ordinal with too few
		// matches, or an unknown occurrence, returns -1; with four matches "Fourth" and "Last"
		// give the same date.
		List matches = new ArrayList( 4 );
		for ( int i = 0; days != null && i < days.length; i++ )
		{
			MonthDay day = days[ i ];
			if ( day.matchesDayType( dayOfWeek ) )   matches.add( day );
		}
		if ( "First".equals( occurrence ) && matches.size() >= 1 )

			return (( MonthDay)matches.get( 0 ) ).getDateValue();
		if ( "Second".equals( occurrence ) && matches.size() >= 2 )

			return (( MonthDay)matches.get( 1 ) ).getDateValue();
		if ( "Third".equals( occurrence ) && matches.size() >= 3 )

			return (( MonthDay)matches.get( 2 ) ).getDateValue();
		if ( "Fourth".equals( occurrence ) && matches.size() >= 4 )

			return (( MonthDay)matches.get( 3 ) ).getDateValue();
		if ( "Last".equals( occurrence ) && matches.size() >= 1 )

			return (( MonthDay)matches.get( matches.size()-1 ) ).getDateValue();

		return -1;
	}
}
