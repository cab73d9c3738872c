/*
 * Builds a BackupSetInfo from a one-set profile XML and checks how its schedules become run times.
 * getDueEvent(from, to) gives an event only when a start falls after from and at or before to. It
 * also gives nextStart for daily, weekly, monthly (by date or by occurrence) and custom schedules.
 */
package com.ixdaria.obcs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class BackupSetInfoTest
{
	/**
	 * Wraps the schedule XML as the only child of a paid user's single backup set, so firstChild
	 * below finds it as the set's first child.
	 */
	private static BackupSetInfo set(String schedules) throws Exception
	{
		UserProfile p = new UserProfile();
		p.load(new ByteArrayInputStream(("<ROOT><USER TYPE=\"PAID\"/><BACKUP_SET ID=\"1\" NAME=\"s\" TYPE=\"FILE\">" + schedules + "</BACKUP_SET></ROOT>").getBytes(StandardCharsets.UTF_8)));
		return (BackupSetInfo) p.getBackupSets().get(0);
	}

	/**
	 * clear() zeroes seconds and milliseconds so times compare exactly; m is 1-based, while
	 * Calendar months count from 0.
	 */
	private static long at(int y, int m, int d, int h, int min)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, min);
		return c.getTimeInMillis();
	}

	@Test
	void dailyScheduleIsDueOnceInItsMinuteWithItsWindow() throws Exception
	{
		BackupSetInfo s = set("<DAILY_SCHEDULE NAME=\"d\" HOUR=\"10\" MINUTE=\"30\" DURATION=\"2\" BACKUP_TYPE=\"FILE\" ENABLED_SKIP_BACKUP=\"Y\"/>");
		ScheduleEvent e = s.getDueEvent(at(2024, 3, 5, 10, 29), at(2024, 3, 5, 10, 30));
		assertEquals(at(2024, 3, 5, 10, 30), e.scheduleId);
		// The stop time is the start plus DURATION hours: 10:30 + 2 h = 12:30.
		assertEquals(at(2024, 3, 5, 12, 30), e.stopTime);
		assertEquals("d", e.action);
		assertTrue(e.skipIfRunning);
		// A window that starts at 10:30 excludes that start, so the same run is not due a second
		// time.
		assertNull(s.getDueEvent(at(2024, 3, 5, 10, 30), at(2024, 3, 5, 10, 31)));
	}

	@Test
	void weeklyMonthlyAndCustomRunOnlyOnTheirDays() throws Exception
	{
		// 2024-03-05 is a Tuesday; the last Friday of March 2024 is the 29th, the first weekday of June the 3rd.
		BackupSetInfo weekly = set("<WEEKLY_SCHEDULE TUE=\"Y\" HOUR=\"8\" MINUTE=\"0\" DURATION=\"-1\"/>");
		assertEquals(at(2024, 3, 5, 8, 0), BackupSetInfo.nextStart(firstChild(weekly), at(2024, 3, 4, 9, 0)));
		// From 8:01 on Tuesday the 5th, that day's run is past, so the next is Tuesday the 12th.
		assertEquals(at(2024, 3, 12, 8, 0), BackupSetInfo.nextStart(firstChild(weekly), at(2024, 3, 5, 8, 1)));
		// DURATION -1 gives a stop time of -1.
		assertEquals(-1L, weekly.getDueEvent(at(2024, 3, 4, 9, 0), at(2024, 3, 5, 8, 0)).stopTime);

		// One minute after March's run on the 15th, the next start is April 15.
		assertEquals(at(2024, 4, 15, 8, 0), BackupSetInfo.nextStart(firstChild(set("<MONTH_SCHEDULE DATE=\"15\" HOUR=\"8\" MINUTE=\"0\"/>")), at(2024, 3, 15, 8, 1)));
		assertEquals(at(2024, 3, 29, 8, 0), BackupSetInfo.nextStart(firstChild(set("<MONTH_SCHEDULE OCCURRENCE=\"Last\" CRITERIA=\"Friday\" HOUR=\"8\" MINUTE=\"0\"/>")), at(2024, 3, 1, 0, 0)));
		assertEquals(at(2024, 6, 3, 8, 0), BackupSetInfo.nextStart(firstChild(set("<MONTH_SCHEDULE OCCURRENCE=\"First\" CRITERIA=\"Weekday\" HOUR=\"8\" MINUTE=\"0\"/>")), at(2024, 6, 1, 0, 0)));

		BackupSetInfo custom = set("<CUSTOM_SCHEDULE DATE=\"2024-03-07\" HOUR=\"23\" MINUTE=\"5\"/>");
		assertEquals(at(2024, 3, 7, 23, 5), BackupSetInfo.nextStart(firstChild(custom), at(2024, 3, 1, 0, 0)));
		// After the only custom date has passed, nextStart gives -1.
		assertEquals(-1L, BackupSetInfo.nextStart(firstChild(custom), at(2024, 3, 7, 23, 6)));
	}

	/**
	 * Reads the private field named set by reflection; renaming that field breaks these tests.
	 */
	private static org.w3c.dom.Element firstChild(BackupSetInfo s) throws Exception
	{
		java.lang.reflect.Field f = BackupSetInfo.class.getDeclaredField("set");
		f.setAccessible(true);
		return (org.w3c.dom.Element) ((org.w3c.dom.Element) f.get(s)).getFirstChild();
	}
}
