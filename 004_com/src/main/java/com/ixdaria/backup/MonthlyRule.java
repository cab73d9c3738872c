package com.ixdaria.backup;

import java.util.Calendar;

/**
 * An object representing a monthly rule
 */
public class MonthlyRule extends ScheduleBase
{
	/**
	 * The default rule uses values from these lists, "First" and "Friday".
	 */
	public static final String[] DAY_NAMES       = new String[]{ "Day", "Weekday", "Weekend", "Sunday", "Monday", "Tuesday",
   															  "Wednesday", "Thursday", "Friday", "Saturday" };
	public static final String[] ORDINAL_NAMES   = new String[]{ "First", "Second", "Third", "Fourth", "Last" };

	private int     index   = 0;
	private String  period  = null;
	private String  weekday = null;
	/**
	 * One entry per month, indexed 0 to 11 like Calendar.MONTH, which matchesDay uses to read it.
	 */
	private String[] days   = new String[ 12 ];

	public MonthlyRule()
	{
		// Index 0 makes the first Friday apply, with empty text for all twelve months.
		this( "0", "First", "Friday", "", "", "", "", "", "", "", "", "", "", "", "");
	}

	public MonthlyRule( String index, String period, String weekday, String days0, String days1, String days2, String days3, String days4, String days5,   String days6,
	                                                                 String days7, String days8, String days9, String days10, String days11)
	{
		// Index arrives as text; a non-numeric value throws NumberFormatException from the
		// constructor.
		this.index     = Integer.parseInt( index );
		this.period    = period;
		this.weekday   = weekday;

		this.days[ 0 ] = days0;
		this.days[ 1 ] = days1;
		this.days[ 2 ] = days2;
		this.days[ 3 ] = days3;
		this.days[ 4 ] = days4;
		this.days[ 5 ] = days5;
		this.days[ 6 ] = days6;
		this.days[ 7 ] = days7;
		this.days[ 8 ] = days8;
		this.days[ 9 ] = days9;
		this.days[ 10 ]= days10;
		this.days[ 11 ]= days11;
	}

	/**
	 * The day of the month this rule falls on
	 * <p>0 means the weekday and period of this object are used instead; 32 means the last slot of the month</p>
	 * @param index The index of the day
	 */
	public final void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Fetch index
	 * @return The index of the day where it occurs in the month
	 * @see #setIndex(int)
	 */
	public final int getIndex()
	{
		return index;
	}

	/**
	 * Set the period of the day of this rule
	 * @param period <code>String</code> representing the period of the day
	 */
	public final void setPeriod( String period )
	{
		this.period = period;
	}

	/**
	 * Fetch the period of the day in this rule
	 * @return <code>String</code> representing the period
	 */
	public final String getPeriod()
	{
		return period;
	}

	/**
	 * Set weekday field
	 * @param weekday The Day of week portion of this rule in String
	 */
	public final void setWeekday( String weekday )
	{
		this.weekday = weekday;
	}

	/**
	 * Fetch this rule's weekday
	 * @return the String weekday of this monthly rule
	 */
	public final String getWeekday()
	{
		return weekday;
	}

	/**
	 * Access to the days variable
	 * @return The days array of this rule
	 */
	public final String[] getDays()
	{
		// Returns the internal array, so changes made by the caller alter this rule.
		return days;
	}

	/**
	 * Set the day corresponding to a month
	 * @param month The month (0-based) for this day representation
	 * @param day Representation of the day in String
	 */
	public final void setDay(int month, String day)
	{
		// A month outside 0 to 11 throws ArrayIndexOutOfBoundsException.
		this.days[ month ] = day;
	}

	/**
	 * Fetch the day corresponding to a month
	 * @param month The month (0-based) whose day fetched
	 * @return The representation of a day in String
	 */
	public final String getDay( int month )
	{
		return this.days[ month ];
	}

	/**
	 * Number of day of the month matches this rule?
	 * @param day Day of the month we are to do a match for
	 * @return The Day of string matched or empty string for not matched
	 */
	public final String matchesDay( int day )
	{
		// Matching uses the current month and year of the system calendar. Any exception during
		// the lookup yields "", the same as no match.
		try
		{
			Calendar     calendar  = Calendar.getInstance();
			int          month     = calendar.get( Calendar.MONTH );
			int          year      = calendar.get( Calendar.YEAR );
			DateCalculator dateCalc = new DateCalculator ( this, month, year );

			if ( index != 0 )
			{
				int i = index;
				// Index 32 is resolved through the calculator to the day number of the last slot.
				if ( index == 32 )	i = dateCalc.getLastSlot().getDayNumber();

				if ( day == i )		return getDay( month );
				else				return "";
			}
			// else 
			if ( day != dateCalc.findSlot( weekday, period ).getDayNumber() )
			{
				return "";
			}
			// else
			return getDay( month );
		}
		catch( Exception e )
		{
			return "";
		}
	}

	/**
	 * Cloneable method
	 * @return The clone of this object
	 */
	public final Object clone()
	{
		// The clone gets its own days array, so changing one rule's days leaves the other
		// unchanged.
		return new MonthlyRule( Integer.toString( this.index ), this.period, this.weekday, this.days[  0 ], this.days[ 1 ], this.days[ 2 ],  this.days[ 3 ],  this.days[ 4 ],
		                                                                                   this.days[  5 ], this.days[ 6 ], this.days[ 7 ],  this.days[ 8 ],  this.days[ 9 ],
		                                                                                   this.days[ 10 ], this.days[ 11 ] );
	}

	/**
	 * Equals method for a MonthlyRule object
	 * @param object Object we compare this MonthlyRule with
	 * @return <code>boolean<code> representing whether this object and the specified object is identical
	 */
	public final boolean equals( Object object )
	{
		// Period, weekday and all twelve days of this object must be non-null for the comparison
		// to complete.
		if  (( object == null) || !( object instanceof MonthlyRule ))   return false;

		MonthlyRule rhs = ( MonthlyRule )object;

		return (( this.index     == rhs.getIndex()   				 ) &&
		        ( this.period.equals( rhs.getPeriod()              ) ) &&
		        ( this.weekday.equals( rhs.getWeekday()            ) ) &&
		        ( this.days[0].equals( rhs.getDay( 0 )    ) ) &&
		        ( this.days[1].equals( rhs.getDay( 1 )    ) ) &&
		        ( this.days[2].equals( rhs.getDay( 2 )    ) ) &&
		        ( this.days[3].equals( rhs.getDay( 3 )    ) ) &&
		        ( this.days[4].equals( rhs.getDay( 4 )    ) ) &&
		        ( this.days[5].equals( rhs.getDay( 5 )    ) ) &&
		        ( this.days[6].equals( rhs.getDay( 6 )    ) ) &&
		        ( this.days[7].equals( rhs.getDay( 7 )    ) ) &&
		        ( this.days[8].equals( rhs.getDay( 8 )    ) ) &&
		        ( this.days[9].equals( rhs.getDay( 9 )    ) ) &&
		        ( this.days[10].equals( rhs.getDay( 10 )   ) ) &&
		        ( this.days[11].equals( rhs.getDay( 11 )   ) ) );
	}
}
