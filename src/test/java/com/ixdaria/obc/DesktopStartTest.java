package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import backupserver.BackupServer;

/**
 * The desktop's start as a user sees it: obc on a fresh user home shows the login frame, a login
 * typed into it (name, password, Enter) opens the main frame, and its backup backs the set up
 * to the server; then each dialog the main frame opens shows and closes without an exception on
 * the event thread. Needs a display (.ci/xvfb.sh); obc is in the
 * default package, so it is reached by name.
 */
class DesktopStartTest
{
	@TempDir
	File data;

	@TempDir
	File appHome;

	@TempDir
	File userHome;

	static Frame showing(String className) throws InterruptedException
	{
		for (int i = 0; i < 300; i++)
		{
			for (Frame frame : Frame.getFrames())
			{
				if (frame.getClass().getName().equals(className) && frame.isShowing())
				{
					return frame;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	static Window showingWindow(String simpleName) throws InterruptedException
	{
		for (int i = 0; i < 300; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window.getClass().getSimpleName().equals(simpleName) && window.isShowing())
				{
					return window;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	static JTextComponent field(Frame frame, String name) throws Exception
	{
		Field field = frame.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (JTextComponent) field.get(frame);
	}

	private static void invoke(Method method, Object target, Object... arguments)
	{
		try
		{
			method.invoke(target, arguments);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts obc on the homes against the stand-in and logs "ann" in through the login frame (name,
	 * password, Enter); gives the main frame it opens.
	 */
	static Frame logIn(File appHome, File userHome, BackupServer server) throws Exception
	{
		Class<?> obc = Class.forName("obc");
		Files.writeString(new File(appHome, "custom.xml").toPath(),
			"<custom><protocol>http</protocol><host>127.0.0.1</host><port>" + server.getPort() + "</port></custom>");
		obc.getMethod("main", String[].class).invoke(null, (Object) new String[] {appHome.getPath(), userHome.getPath()});
		Frame login = showing("com.ixdaria.obc.ui.JLoginFrame");
		assertNotNull(login, "login frame");
		JTextComponent password = field(login, "jLoginPasswordField");
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				field(login, "jLoginNameTextField").setText("ann");
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			password.setText("secret");
		});
		SwingUtilities.invokeLater(() -> password.dispatchEvent(
			new KeyEvent(password, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
		return showing("com.ixdaria.obc.ui.JMainFrame");
	}

	@Test
	void obcShowsTheLoginFrameALoginOpensTheMainFrameAndItsBackupRuns(@TempDir File source) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		// the code's own ways to its pure-Java file access, as RunBackupSet is started with
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			Files.writeString(new File(source, "a.txt").toPath(), "hello");
			File profile = new File(data, "users/ann/profile.xml");
			Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
				.replaceAll("<SEL-SOURCE>.*</SEL-SOURCE>", "<SEL-SOURCE>" + source.getPath() + "</SEL-SOURCE>")
				.replace("<BACKUP_SET ", "<BACKUP_SET TEMP_DIR=\"" + userHome + "/temp\" WORKING_DIR=\"" + userHome + "/temp\" "));
			Frame main = logIn(appHome, userHome, server);
			assertNotNull(main, "main frame after the login");
			assertTrue(new File(userHome, "config/config.sys").isFile());

			// the start asks for each set's source first; then the main frame's backup (of this
			// home's edition, without an obm config.ini: its progress dialog) runs
			Window sourceDialog = showingWindow("JBuSrcDialog");
			SwingUtilities.invokeAndWait(sourceDialog::dispose);
			Method onBackup = main.getClass().getMethod("onBackup");
			SwingUtilities.invokeLater(() -> invoke(onBackup, main));
			File stored = null;
			for (int i = 0; i < 300 && stored == null; i++)
			{
				Thread.sleep(100);
				try (Stream<Path> files = Files.walk(new File(data, "users/ann/files").toPath()))
				{
					stored = files.filter(f -> f.endsWith("a.txt")).map(Path::toFile).findFirst().orElse(null);
				}
				catch (UncheckedIOException | IOException e)
				{
					// the set's folder is not there before the upload
				}
			}
			assertNotNull(stored, "the source's file on the server");

			// the main frame's own dialogs (of this edition: no backup options, the ACB settings and
			// restore wizard); each shows, then closes
			List<Throwable> caught = new CopyOnWriteArrayList<>();
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> caught.add(e));
			String[][] dialogs = {{"showSettings", "JACBSettingDialog"}, {"showUserProfile", "JUserProfileDialog"},
				{"showSchedule", "BackupScheduleDialog"}, {"showRestoreWizard", "JACBRestoreWizardDialog"},
				{"showDecryptLocalCopyWizard", "JDecryptLocalCopyWizardDialog"},
				{"showDecryptFilesWizard", "JDecryptFilesWizardDialog"}, {"showAbout", "AboutDialog"}, {null, "JBackupLogDialog"},
				{"showNewBackupSetWizard", "JNewBackupSetWizardDialog"}}; // the start's wizard for a user without sets
			Field summary = main.getClass().getDeclaredField("jSummaryPanel");
			summary.setAccessible(true);
			Field logButton = summary.getType().getDeclaredField("jBackupLogButton");
			logButton.setAccessible(true);
			JComponent backupLog = (JComponent) logButton.get(summary.get(main));
			for (String[] dialog : dialogs)
			{
				if (dialog[0] == null)
				{
					SwingUtilities.invokeLater(() -> backupLog.dispatchEvent(
						new MouseEvent(backupLog, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
				}
				else
				{
					Method show = Stream.of(main.getClass().getDeclaredMethods()).filter(m -> m.getName().equals(dialog[0])).findFirst().get();
					show.setAccessible(true);
					SwingUtilities.invokeLater(() -> invoke(show, main, show.getParameterCount() == 0 ? new Object[0] : new Object[] {main}));
				}
				Window shown = showingWindow(dialog[1]);
				assertNotNull(shown, dialog[1]);
				if (shown instanceof BaseDialog)
					assertTrue(((BaseDialog) shown).okButton.getHeight() > 0, dialog[1] + "'s OK button is drawn");
				SwingUtilities.invokeAndWait(shown::dispose);
			}
			Thread.setDefaultUncaughtExceptionHandler(null);
			assertEquals(List.of(), caught);
		}
		finally
		{
			server.stop();
		}
	}
}
