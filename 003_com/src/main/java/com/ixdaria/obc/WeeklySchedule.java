/*
 * Holds one string per weekday in a seven-slot array, Sunday at 0 through Saturday at 6, with
 * bounds-checked reads and slot-by-slot copying and comparison.
 */
package com.ixdaria.obc;

public class WeeklySchedule extends AbstractBase
{
	private String[] days;

	public WeeklySchedule()
	{
		this("", "", "", "", "", "", "");
	}

	public WeeklySchedule(String sun, String mon, String tue, String wed, String thu, String fri, String sat)
	{
		days = new String[7];
		days[0] = sun;
		days[1] = mon;
		days[2] = tue;
		days[3] = wed;
		days[4] = thu;
		days[5] = fri;
		days[6] = sat;
	}

	//day is base zero
	public final void setDay(int day, String value)
	{
		// There is no range check here, so a day outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException, unlike getDay.
		days[day] = value;
	}

	public final String getDay(int day)
	{
		// Out-of-range days such as 7 or -1 return an empty string instead of throwing.
		if (day >= days.length || day < 0)
		 return "";

		return days[day];
	}

	public final String[] getDays()
	{
		return days;
	}

	public final String toString()
	{
		return "Weekly";

	}
	public final Object clone()
	{
		return new WeeklySchedule(days[0], days[1], days[2], days[3], days[4], days[5], days[6]);
	}

	public final boolean equals(Object obj)
	{
		if (obj != null && obj instanceof WeeklySchedule)
		{
			WeeklySchedule the = (WeeklySchedule) obj;

			return days[0].equals(the.getDay(0))
						 && days[1].equals(the.getDay(1))
						 && days[2].equals(the.getDay(2))
						 && days[3].equals(the.getDay(3))
						 && days[4].equals(the.getDay(4))
						 && days[5].equals(the.getDay(5))
						 && days[6].equals(the.getDay(6));
		}
		return false;
	}
}
