package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.BackupOptionsDialog;
import com.ixdaria.obc.DirectoryChooserPanel;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.ProductContext;
import com.ixdaria.obc.ui.ProfileHandler;
import com.ixdaria.obc.ui.component.JHistoryItem;
import com.ixdaria.obc.ui.component.panel.JSummaryPanel;
import com.ixdaria.obc.ui.window.JMultitaskBackupProgressDialog;
import com.ixdaria.obc.ui.window.JMultitaskSeedLoadProgressDialog;

import backupserver.BackupServer;

/**
 * The desktop's own file backup command, as ActionHandler runs it for a file set: after the login
 * it backs the set's files up to the stand-in in a job of its own and writes the job's log; a
 * second job sends nothing again. The backup options dialog's seed load fills the destination
 * chosen on it.
 */
class BackupSetCmdTest
{
	static
	{
		// the code's own switches to its pure Java file access (the native *nix libraries are not here)
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
	}

	@TempDir
	File dir;

	/** The stand-in with ann's file set of src, logged in on the desktop's homes app and home. */
	private BackupServer start(File src) throws Exception
	{
		new File(src, "sub").mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "hello");
		Files.write(new File(src, "sub/b.bin").toPath(), new byte[20000]);
		File data = new File(dir, "data");
		data.mkdirs();
		new File(dir, "temp").mkdirs();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", src.getPath()});
		// the account may run on this computer (counted as a NAS), and the set names its temporary folder
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replace("<BACKUP_SET ", "<BACKUP_SET TEMP_DIR=\"" + dir + "/temp\" WORKING_DIR=\"" + dir + "/temp\" "));
		BackupServer server = BackupServer.start(data);
		File app = new File(dir, "app"), home = new File(dir, "home");
		app.mkdirs();
		Files.writeString(new File(app, "custom.xml").toPath(),
			"<custom><protocol>http</protocol><host>127.0.0.1</host><port>" + server.getPort() + "</port></custom>");
		ConfigurationFile config = new JobContext(app.getPath(), home.getPath()).getConfigurationFile();
		config.setId("ann");
		config.setPassword("secret");
		config.save();
		ProductContext.initialize(new JobContext(app.getPath(), home.getPath()));
		ProfileHandler.loadProfile("USER_LOGIN");
		return server;
	}

	@Test
	@Timeout(120)
	void aFileSetReachesTheServerInAJobWithItsLog() throws Exception
	{
		File src = new File(dir, "src");
		File data = new File(dir, "data"), home = new File(dir, "home");
		BackupServer server = start(src);
		try
		{
			BackupSetInfo set = (BackupSetInfo) ProfileHandler.getUserProfile().getBackupSets().get(0);
			String job = BackupTask.currentTimestamp();

			new BackupSetCmd(ProductContext.getProjectInfo(), set, job, new BackupSetEvent(), "").run();

			File jobDir = new File(data, "users/ann/files/" + set.getId() + "/" + job);
			assertTrue(new File(jobDir, src + "/a.txt").isFile());
			assertTrue(new File(jobDir, src + "/sub/b.bin").isFile());
			assertTrue(Files.readString(new File(home, "log/" + set.getId() + "/Backup/" + job + ".log").toPath()).contains(BackupContext.getResources().getMessage("BS_STOP_SUCCESS")));

			// a second job finds the files in the server's file list and sends none again
			Thread.sleep(1100);
			String next = BackupTask.currentTimestamp();
			new BackupSetCmd(ProductContext.getProjectInfo(), set, next, new BackupSetEvent(), "").run();
			assertTrue(Files.readString(new File(home, "log/" + set.getId() + "/Backup/" + next + ".log").toPath()).contains(BackupContext.getResources().getMessage("BS_STOP_SUCCESS")));
			assertFalse(new File(data, "users/ann/files/" + set.getId() + "/" + next + src + "/a.txt").exists());
		}
		finally
		{
			server.stop();
		}
	}

	/** A job that sends nothing to the server (as a set kept on a local drive only) ends without an error. */
	@Test
	@Timeout(120)
	void aJobWithoutTheServerEndsWithoutAnError() throws Exception
	{
		File home = new File(dir, "home");
		BackupServer server = start(new File(dir, "src"));
		try
		{
			BackupSetInfo set = (BackupSetInfo) ProfileHandler.getUserProfile().getBackupSets().get(0);
			String job = BackupTask.currentTimestamp();
			BackupSetCmd cmd = new BackupSetCmd(ProductContext.getProjectInfo(), set, job, new BackupSetEvent(), "");
			cmd.remoteUpload = false;
			cmd.run();
			assertFalse(Files.readString(new File(home, "log/" + set.getId() + "/Backup/" + job + ".log").toPath()).contains(BackupContext.getResources().getMessage("BS_STOP_SUCCESS_WITH_ERROR")));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	@Timeout(120)
	void aBackupIsListedInTheSummary() throws Exception
	{
		BackupServer server = start(new File(dir, "src"));
		try
		{
			BackupSetInfo set = (BackupSetInfo) ProfileHandler.getUserProfile().getBackupSets().get(0);
			new BackupSetCmd(ProductContext.getProjectInfo(), set, BackupTask.currentTimestamp(), new BackupSetEvent(), "").run();
			assertTrue(new JSummaryPanel().jCHistoryContentPanel.getComponent(0) instanceof JHistoryItem);
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * The next login's summary (the main frame's) shows the data the server holds after a backup
	 * and the total backed up: their size and their two files.
	 */
	@Test
	@Timeout(120)
	void theNextLoginsSummaryShowsTheDataHeld() throws Exception
	{
		BackupServer server = start(new File(dir, "src"));
		try
		{
			BackupSetInfo set = (BackupSetInfo) ProfileHandler.getUserProfile().getBackupSets().get(0);
			new BackupSetCmd(ProductContext.getProjectInfo(), set, BackupTask.currentTimestamp(), new BackupSetEvent(), "").run();
			ProfileHandler.loadProfile("USER_LOGIN");
			JSummaryPanel summary = new JSummaryPanel();
			for (String shown : new String[] {summary.jDataQuotaVLabel.getText(), summary.jTotalBackupVLabel.getText()})
				assertTrue(!shown.startsWith("0") && shown.endsWith("(2)"), shown);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	@Timeout(120)
	void theOptionsDialogsSeedLoadFillsTheChosenDestination() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		BackupServer server = start(new File(dir, "src"));
		try
		{
			// on the event thread, as the OK button runs it: shown from another thread, the progress
			// dialog can lock up with the job's first log lines, which the event thread appends
			FutureTask<Object> choose = new FutureTask<>(() ->
			{
				BackupOptionsDialog dialog = new BackupOptionsDialog(new JFrame());
				((JRadioButton) field(dialog, BackupOptionsDialog.class, "seedLoadRadio")).doClick();
				((DirectoryChooserPanel) field(dialog, BackupOptionsDialog.class, "seedDestinationField")).setPath(dir + "/seed");
				Method ok = BackupOptionsDialog.class.getDeclaredMethod("doOK");
				ok.setAccessible(true);
				return ok.invoke(dialog);
			});
			SwingUtilities.invokeAndWait(choose);
			choose.get();
			Window progress = null;
			for (Window w : Window.getWindows())
				progress = w instanceof JMultitaskSeedLoadProgressDialog ? w : progress;
			for (int i = 0; i < 600 && !(Boolean) field(progress, JMultitaskBackupProgressDialog.class, "finished"); i++)
				Thread.sleep(100);
			BackupSetInfo set = (BackupSetInfo) ProfileHandler.getUserProfile().getBackupSets().get(0);
			assertTrue(new File(dir, "seed/files/" + set.getId() + "/Current").isDirectory());
		}
		finally
		{
			server.stop();
		}
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
