package com.ixdaria.obc;

/**
 * Picks the day of the month a monthly schedule runs on: 1 to 31, or the last day.
 */
public class MonthlyDaySpinner extends LevelComboBox
{
	/**
	 * 0 when no day is selected.
	 */
	public final int getDay()
	{
		return getLevel();
	}

	/**
	 * An unknown day selects the first one.
	 */
	public final void setDay(int day)
	{
		setLevel(day);
	}
}
