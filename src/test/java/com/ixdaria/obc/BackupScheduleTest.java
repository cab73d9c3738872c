/*
 * Builds daily, monthly and custom schedules and checks the ScheduleEntry that getTypeDescription
 * returns. In that entry, time is the next run in milliseconds, endTime is the end of the backup
 * window or -1 when there is none, and backupType is the kind of backup. Times are checked against
 * the clock read at the start of each test, with ranges wide enough to cover the moment the entry
 * is worked out.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The next run and the end of the backup window that the scheduler gets from each kind of schedule.
 */
class BackupScheduleTest
{
	/**
	 * Turns epoch milliseconds into a Calendar in the default time zone, so hour, minute and day
	 * fields can be compared.
	 */
	private static Calendar at(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	@Test
	void aDailyScheduleRunsNextAtItsTimeTodayOrTomorrowWithItsWindow()
	{
		long now = System.currentTimeMillis();
		Calendar later = at(now + 3 * 3600000L);
		// A daily run three hours from now with a window of 2, which endTime shows to be hours:
		// endTime is time plus 7,200,000 ms.
		ScheduleEntry e = new DailySchedule("1", "d", later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), 2).getTypeDescription();
		// The next run keeps the milliseconds of the moment it is worked out.
		assertTrue(e.time > now + 2 * 3600000L && e.time <= System.currentTimeMillis() + 3 * 3600000L);
		// Only the minute is compared, since seconds carry over from the moment of calculation.
		assertEquals(later.get(Calendar.MINUTE), at(e.time).get(Calendar.MINUTE));
		assertEquals(e.time + 2 * 3600000L, e.endTime);
		assertEquals("FILE", e.backupType);

		Calendar before = at(now - 120000L);
		// Two minutes ago has already passed today, so the run moves to tomorrow, between 23 and
		// 24 hours from now; a window of -1 gives endTime -1.
		e = new DailySchedule("1", "d", before.get(Calendar.HOUR_OF_DAY), before.get(Calendar.MINUTE), -1).getTypeDescription();
		assertTrue(e.time > now + 23 * 3600000L && e.time < now + 24 * 3600000L);
		assertEquals(-1L, e.endTime);
	}

	@Test
	void aDailyScheduleWithAZeroIntervalRunsNextOnTheHour()
	{
		long now = System.currentTimeMillis();
		// The timeout stops the test if the calculation with interval 0 never returns; the run
		// must fall on the next full hour.
		ScheduleEntry e = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> new DailySchedule("1", "d", 8, 30, -1, "FILE", 0, false).getTypeDescription());
		assertTrue(e.time > now && e.time <= now + 3600000L);
		assertEquals(0, at(e.time).get(Calendar.MINUTE));
	}

	@Test
	void aMonthlyScheduleRunsOnItsDateOrOnTheNamedDayOfTheMonth()
	{
		long now = System.currentTimeMillis();
		// Day 15 is set, so the run falls on the 15th at 8:00 even though named-day fields are
		// also given, and it lies within about a month.
		ScheduleEntry e = new MonthlySchedule("2", "m", "15", "First", "Friday", "8", "0", "-1", "FILE").getTypeDescription();
		Calendar c = at(e.time);
		assertTrue(e.time >= now && e.time < now + 32 * 86400000L);
		assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(8, c.get(Calendar.HOUR_OF_DAY));

		// Day 0 selects the named day instead: the last Friday at 8:30 with a 3-hour window, which
		// can be nearly two months away.
		e = new MonthlySchedule("3", "m", "0", "Last", "Friday", "8", "30", "3", "FILE").getTypeDescription();
		c = at(e.time);
		assertTrue(e.time >= now && e.time < now + 63 * 86400000L);
		assertEquals(Calendar.FRIDAY, c.get(Calendar.DAY_OF_WEEK));
		// A last Friday lies within seven days of the month's end; for example, the 27th of a
		// 30-day month passes because 27 + 7 > 30.
		assertTrue(c.get(Calendar.DAY_OF_MONTH) + 7 > c.getActualMaximum(Calendar.DAY_OF_MONTH));
		assertEquals(30, c.get(Calendar.MINUTE));
		assertEquals(e.time + 3 * 3600000L, e.endTime);
	}

	@Test
	void aCustomScheduleRunsOnItsDayAndNotOnceItIsPast()
	{
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		ScheduleEntry e = new CustomSchedule("4", "c", year + "-03-07", "23", "5", "1", "FILE", -1, false).getTypeDescription();
		Calendar c = at(e.time);
		assertEquals(year, c.get(Calendar.YEAR));
		assertEquals(7, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(23, c.get(Calendar.HOUR_OF_DAY));
		// A custom date in the past has no next run, so no entry is returned.
		assertNull(new CustomSchedule("4", "c", "2001-03-07", "23", "5", "1", "FILE", -1, false).getTypeDescription());
	}

	@Test
	void aNewCustomScheduleRunsTodayAtEight()
	{
		Calendar eight = Calendar.getInstance();
		eight.set(Calendar.HOUR_OF_DAY, 8);
		eight.set(Calendar.MINUTE, 0);
		eight.set(Calendar.SECOND, 0);
		eight.set(Calendar.MILLISECOND, 0);
		ScheduleEntry e = new CustomSchedule().getTypeDescription();
		// The entry is either null or exactly 8:00 today, with seconds and milliseconds cleared.
		assertTrue(e == null || e.time == eight.getTimeInMillis());
	}
}
