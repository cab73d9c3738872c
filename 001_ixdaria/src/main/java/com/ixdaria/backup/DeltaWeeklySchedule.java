/*
 * Holds seven string values indexed 0 to 6 as a schedule type, with copying and value-by-value
 * equality.
 */
package com.ixdaria.backup;

public class DeltaWeeklySchedule extends ScheduleBase
{
	private String[] values = new String[7];

	public DeltaWeeklySchedule()
	{
		this("", "", "", "", "", "", "");
	}

	public DeltaWeeklySchedule(String day0, String day1, String day2, String day3, String day4, String day5, String day6)
	{
		this.values[0] = day0;
		this.values[1] = day1;
		this.values[2] = day2;
		this.values[3] = day3;
		this.values[4] = day4;
		this.values[5] = day5;
		this.values[6] = day6;
	}

	public void setValue(int i, String v)
	{
		// There is no range check here, so an index outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException, unlike getValue.
		values[i] = v;
	}

	public String getValue(int i)
	{
		// An out-of-range index such as 7 or -1 yields an empty string instead of throwing.
		if (i >= values.length || i < 0)
			return "";

		return values[i];
	}
	
	public String[] getValues()
	{
		// Returns the backing array itself, so writes through it change this schedule.
		return values;		
	}

	public String toString()
	{
		return "Delta Weekly";
	}

	public Object clone()
	{
		// Builds a new array holding the same seven strings, so later setValue calls on either
		// copy leave the other unchanged.
		return new DeltaWeeklySchedule(values[0], values[1], values[2], values[3], values[4], values[5], values[6]);
	}

	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof DeltaWeeklySchedule))
			return false;

		DeltaWeeklySchedule target = (DeltaWeeklySchedule) o;
		// Compares all seven positions in order, reading the target's values through getValue.
		return values[0].equals(target.getValue(0)) && values[1].equals(target.getValue(1)) && values[2].equals(target.getValue(2)) && values[3].equals(target.getValue(3)) &&
			values[4].equals(target.getValue(4)) && values[5].equals(target.getValue(5)) && values[6].equals(target.getValue(6));
	}
}
