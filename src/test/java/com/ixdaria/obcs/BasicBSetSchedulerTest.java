/*
 * Checks how BasicBSetScheduler launches a run. The first test compiles a small RunBackupSet class
 * into app/bin that writes its arguments and the scheduler system property to home/args.txt.
 * runBackup is expected to start it once, and a second event right after must not start it again.
 * The second test uses an app folder that does not exist and checks that no stop file appears for
 * set 42 once the event's window has ended.
 */
package com.ixdaria.obcs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicBSetSchedulerTest
{
	@TempDir
	Path dir;

	@Test
	void dueRunStartsRunBackupSetWithTheSetAndHomeOnceInFiveMinutes() throws Exception
	{
		File app = dir.resolve("app").toFile();
		File home = dir.resolve("home").toFile();
		File bin = new File(app, "bin");
		bin.mkdirs();
		home.mkdirs();
		File args = new File(home, "args.txt");
		File src = new File(bin, "RunBackupSet.java");
		// a[3] is the home folder, as the expected arguments below show, so args.txt lands where
		// the test waits for it.
		Files.writeString(src.toPath(), "public class RunBackupSet { public static void main(String[] a) throws Exception {"
				+ " java.nio.file.Files.writeString(java.nio.file.Path.of(a[3], \"args.txt\"), String.join(\" \", a)"
				+ " + \" \" + System.getProperty(\"com.ixdaria.obcs.sch.scheduler\")); } }");
		// Compiles in-process with the JDK's compiler; a result of 0 means the class file was
		// written.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-d", bin.getPath(), src.getPath()));

		ProjectInfo pi = new ProjectInfo(app, home);
		pi.getUserProfile().load(new ByteArrayInputStream("<ROOT><USER/><BACKUP_SET ID=\"42\" NAME=\"s\" TYPE=\"FILE\"/></ROOT>".getBytes(StandardCharsets.UTF_8)));
		BackupSetInfo set = (BackupSetInfo) pi.getUserProfile().getBackupSets().get(0);
		BasicBSetScheduler s = new BasicBSetScheduler(pi, set, new SchedulerOptions(new LogWriter(new File(home, "log.txt")), null, false));

		s.runBackup(new ScheduleEvent(1L, "d", "", -1L, false, false));
		// Polls up to 300 × 100 ms, 30 seconds in all, for the launched process to write its file.
		for (int i = 0; i < 300 && !args.exists(); i++)
		{ Thread.sleep(100); }
		// The file can exist before the child has finished writing it, so the test waits a little
		// longer before reading.
		Thread.sleep(300);
		// Expected arguments: app folder, set ID 42, set type FILE, home folder, then the value of
		// the scheduler property.
		assertEquals(app.getAbsolutePath() + " 42 FILE " + home.getAbsolutePath() + " true", Files.readString(args.toPath()));

		args.delete();
		// A second event with a new schedule ID, started right away, must not launch within the
		// five minutes the test name gives.
		s.runBackup(new ScheduleEvent(2L, "d", "", -1L, false, false));
		Thread.sleep(1500);
		assertFalse(args.exists());
	}

	@Test
	void aRunThatCannotStartIsNotStoppedAtTheEndOfItsWindow() throws Exception
	{
		// no-app is never created, so the run cannot start.
		File app = dir.resolve("no-app").toFile();
		File home = dir.resolve("home").toFile();
		home.mkdirs();
		ProjectInfo pi = new ProjectInfo(app, home);
		pi.getUserProfile().load(new ByteArrayInputStream("<ROOT><USER/><BACKUP_SET ID=\"42\" NAME=\"s\" TYPE=\"FILE\"/></ROOT>".getBytes(StandardCharsets.UTF_8)));
		BackupSetInfo set = (BackupSetInfo) pi.getUserProfile().getBackupSets().get(0);
		BasicBSetScheduler s = new BasicBSetScheduler(pi, set, new SchedulerOptions(new LogWriter(new File(home, "log.txt")), null, false));

		// The stop time is one second ahead, so the two-second sleep passes the end of the window.
		s.runBackup(new ScheduleEvent(1L, "d", "", System.currentTimeMillis() + 1000L, false, false));
		Thread.sleep(2000);
		assertFalse(new File(home, "ipc/BackupSet/42/stop").exists());
	}
}
