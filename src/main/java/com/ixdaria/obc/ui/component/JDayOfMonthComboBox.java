package com.ixdaria.obc.ui.component;

import com.ixdaria.obc.MonthlyDaySpinner;

/**
 * The day of the month of a monthly schedule: 1 to 31, or 32 for the last day.
 */
public class JDayOfMonthComboBox extends MonthlyDaySpinner
{
	/**
	 * 0 when no day is selected.
	 */
	public int getDayOfMonth()
	{
		return getDay();
	}

	public void setDayOfMonth(int day)
	{
		setDay(day);
	}
}
