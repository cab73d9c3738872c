package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The days of one month as slots, to find the day a MonthlyRule falls on: the first to fourth or
 * the last "Day", "Weekday", "Weekend" or named day of the week (see MonthlyRule.DAY_NAMES and
 * ORDINAL_NAMES).
 */
class DateCalculator
{
	private final MonthlyRule rule;
	private final Slot[] slots;

	/**
	 * @param month	the month as Calendar.MONTH gives it, 0 to 11
	 */
	DateCalculator(MonthlyRule rule, int month, int year)
	{
		this.rule = rule;
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, 1);
		slots = new Slot[calendar.getActualMaximum(Calendar.DAY_OF_MONTH)];
		for (int i = 0; i < slots.length; i++)
		{
			calendar.set(Calendar.DAY_OF_MONTH, i + 1);
			slots[i] = new Slot(i + 1, calendar.get(Calendar.DAY_OF_WEEK));
		}
	}

	final MonthlyRule getRule()
	{
		return rule;
	}

	/**
	 * The last day of the month.
	 */
	final Slot getLastSlot()
	{
		return slots[slots.length - 1];
	}

	/**
	 * The day of the given kind at the given place in the month, or null when the month has no
	 * such day (or the names are unknown).
	 */
	final Slot findSlot(String weekday, String period)
	{
		List matches = new ArrayList(5);
		for (int i = 0; i < slots.length; i++)
		{
			if (slots[i].matches(weekday)) matches.add(slots[i]);
		}
		if ("Last".equals(period))
		{
			return matches.isEmpty() ? null : (Slot) matches.get(matches.size() - 1);
		}
		for (int i = 0; i < 4; i++)
		{
			if (MonthlyRule.ORDINAL_NAMES[i].equals(period))
			{
				return (i < matches.size()) ? (Slot) matches.get(i) : null;
			}
		}
		return null;
	}

	/**
	 * One day of the month.
	 */
	static final class Slot
	{
		private final int dayNumber;
		private final int dayOfWeek;

		Slot(int dayNumber, int dayOfWeek)
		{
			this.dayNumber = dayNumber;
			this.dayOfWeek = dayOfWeek;
		}

		/**
		 * The day of the month, from 1.
		 */
		final int getDayNumber()
		{
			return dayNumber;
		}

		final boolean matches(String weekday)
		{
			boolean weekend = (dayOfWeek == Calendar.SATURDAY) || (dayOfWeek == Calendar.SUNDAY);
			if ("Day".equals(weekday)) return true;
			if ("Weekday".equals(weekday)) return !weekend;
			if ("Weekend".equals(weekday)) return weekend;
			// DAY_NAMES lists Sunday to Saturday from index 3, in Calendar.DAY_OF_WEEK order.
			for (int i = 3; i < MonthlyRule.DAY_NAMES.length; i++)
			{
				if (MonthlyRule.DAY_NAMES[i].equals(weekday)) return dayOfWeek == i - 2;
			}
			return false;
		}
	}
}
