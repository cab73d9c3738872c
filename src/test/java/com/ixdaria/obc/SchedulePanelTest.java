/*
 * Checks that a weekly schedule chosen on SchedulePanel survives a round trip to the backup server
 * and back. A server is started with ServerStandIn.start and login binds the client to it, after
 * which the panel is built and the set is loaded into it. Tomorrow's day at 05:30 is saved with
 * the profile, and a second login reads the profile back. The first schedule entry of the first
 * set must then fall on tomorrow at that hour and minute.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.backup.BackupScheduleReader;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.ProductContext;
import com.ixdaria.obc.ui.ProfileHandler;

import backupserver.BackupServer;

/**
 * The schedule dialog's panel on the first set of the logged-in profile: what it saves goes to
 * the server with the profile, and comes back as the schedule the scheduler runs.
 */
class SchedulePanelTest
{
	@TempDir
	File data;

	@TempDir
	File home;

	/**
	 * Writes custom.xml with the server's port and stores the id and password in the configuration
	 * file. It then initializes ProductContext and loads the profile, so it must run before any
	 * panel is built or the profile is read. SettingDialogTest calls it too, and this test calls
	 * it a second time to read the saved profile back.
	 */
	static void login(File home, BackupServer server) throws Exception
	{
		Files.writeString(new File(home, "custom.xml").toPath(),
			"<custom><protocol>http</protocol><host>127.0.0.1</host><port>" + server.getPort() + "</port></custom>");
		ConfigurationFile config = new JobContext(home.getPath(), home.getPath()).getConfigurationFile();
		config.setId("ann");
		config.setPassword("secret");
		config.save();
		ProductContext.initialize(new JobContext(home.getPath(), home.getPath()));
		ProfileHandler.loadProfile("USER_LOGIN");
	}

	@Test
	void theSavedScheduleIsTheOneTheSchedulerRunsAndTheDialogShowsAgain() throws Exception
	{
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			login(home, server);
			SchedulePanel panel = new SchedulePanel();
			panel.resetBackupSet();
			JCheckBox[] days = { panel.sundayBox, panel.mondayBox, panel.tuesdayBox, panel.wednesdayBox, panel.thursdayBox, panel.fridayBox, panel.saturdayBox };
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DATE, 1);
			// Index into days, which starts at Sunday: a Tuesday gives DAY_OF_WEEK 3 minus SUNDAY
			// 1 = 2, which is tuesdayBox.
			int day = tomorrow.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			for (int i = 0; i < 7; i++)
				days[i].setSelected(i == day);
			// The assertions below expect index 5 to mean hour 5 and index 30 to mean minute 30.
			panel.hourBox.setSelectedIndex(5);
			panel.minuteBox.setSelectedIndex(30);
			panel.saveSchedule();
			ProfileHandler.saveProfile();

			login(home, server);
			BackupSetInfo set = (BackupSetInfo) ProfileHandler.getUserProfile().getBackupSets().get(0);
			BackupSet.setScheduleReader(new BackupScheduleReader());
			Calendar next = Calendar.getInstance();
			// The entry's time is in milliseconds, and only the day of the month, the hour and the
			// minute are compared.
			next.setTimeInMillis(((ScheduleEntry) set.getScheduleEntries().get(0)).time);
			assertEquals(tomorrow.get(Calendar.DATE), next.get(Calendar.DATE));
			assertEquals(5, next.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, next.get(Calendar.MINUTE));
			assertTrue(set.isRunOnThisComputer());

			panel.resetBackupSet();
			// Reloading the panel must show tomorrow's box checked and the next one clear; (day +
			// 1) % 7 wraps Saturday, 6, round to Sunday, 0.
			assertTrue(days[day].isSelected() && !days[(day + 1) % 7].isSelected());
			// With the schedule switched off, saving clears run-on-this-computer, yet the set
			// still keeps its one entry.
			panel.scheduleEnabledBox.setSelected(false);
			panel.saveSchedule();
			assertFalse(set.isRunOnThisComputer());
			assertEquals(1, set.getScheduleEntries().size());
		}
		finally
		{
			// Stopped in finally so that a failed assertion doesn't leave the server running for
			// later tests.
			server.stop();
		}
	}
}
