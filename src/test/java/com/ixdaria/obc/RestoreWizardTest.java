/*
 * Drives the desktop client's restore, local-copy decrypt and delete-all flows end to end against
 * a BackupServer started by ServerStandIn.start, reaching private Swing fields through the
 * reflection helpers of DesktopStartTest and NewBackupSetWizardTest. Most tests first call
 * logInAndBackUp, which rewrites the server's copy of the profile, logs in, runs one backup and
 * keeps its progress text in backupLog. Later steps open a wizard from the main frame, press rows
 * of its JTree and click Start; the ones that run a job poll an OK button until it is enabled
 * before checking the files on disk. Every test stops the server in its finally block.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.ui.JIxdariaRadioButtonPanel;
import com.ixdaria.obc.ui.component.panel.explorer.JFileRestorer;
import com.ixdaria.obc.ui.window.JBackupLogDialog;
import com.ixdaria.obc.ui.window.JBasicConfirmDialog;

import backupserver.BackupServer;

/**
 * The restore wizard worked as a user works it, after two of the main frame's backups with the
 * file changed between them: the main frame's Restore, the alternate location with a folder typed
 * in, the first job chosen (the last date and its last time, as the lists go newest first), the
 * source folder opened and its file ticked in the tree of that job, Start; the file comes back to
 * that folder with the bytes of the first backup, and the main frame's restore log shows the restore.
 */
class RestoreWizardTest
{
	/**
	 * JUnit gives each test a new empty folder for each of these fields: data is where
	 * ServerStandIn.start keeps the server's files, including the users/ profile that
	 * logInAndBackUp rewrites, while appHome and userHome are the two folders the client is
	 * started with.
	 */
	@TempDir
	File data;

	@TempDir
	File appHome;

	@TempDir
	File userHome;

	/**
	 * Queues the events of a whole click (enter, press, release, click) at point (3,3) with the
	 * left button, one invokeLater each, so the event thread handles them in that order; a button
	 * fires its action on the release that follows a press. The 300 ms sleep gives the handlers
	 * time to run and open the window the caller looks for next.
	 */
	private static void click(Component button) throws InterruptedException
	{
		for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
			SwingUtilities.invokeLater(() -> button.dispatchEvent(new MouseEvent(button, id, System.currentTimeMillis(), 0, 3, 3, 1, false, MouseEvent.BUTTON1)));
		Thread.sleep(300);
	}

	/**
	 * Looks only at rows now visible, so a file inside a collapsed folder is not found until its
	 * parent row is expanded; it compares each row's last path component by toString and returns
	 * the first equal row, or -1. The tests call it inside invokeAndWait or invokeLater, so the
	 * tree is read on the event thread.
	 */
	private static int row(JTree tree, String name)
	{
		for (int row = 0; row < tree.getRowCount(); row++)
			if (tree.getPathForRow(row).getLastPathComponent().toString().equals(name))
				return row;
		return -1;
	}

	/** Selects the source folder in the set, logs in and backs the set up by the main frame's button. */
	private Frame logInAndBackUp(File source, BackupServer server) throws Exception
	{
		// Edits the server's copy of the profile before logging in, so the client receives the
		// changes with the profile: ENABLED_NAS_CLIENT turns Y, the text from the first
		// <SEL-SOURCE> to the last </SEL-SOURCE> on a line becomes the source folder, and every
		// BACKUP_SET tag gains a TEMP_DIR of userHome/temp.
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replaceAll("<SEL-SOURCE>.*</SEL-SOURCE>", "<SEL-SOURCE>" + source.getPath() + "</SEL-SOURCE>")
			.replace("<BACKUP_SET ", "<BACKUP_SET TEMP_DIR=\"" + userHome + "/temp\" "));
		Frame main = DesktopStartTest.logIn(appHome, userHome, server);
		// A JBuSrcDialog is showing once logIn returns; it is disposed on the event thread before
		// the backup is started.
		SwingUtilities.invokeAndWait(DesktopStartTest.showingWindow("JBuSrcDialog")::dispose);
		// Queued with invokeLater rather than run with invokeAndWait, so the test thread stays
		// free to look for the dialogs the backup opens.
		SwingUtilities.invokeLater(() -> ((com.ixdaria.obc.ui.JMainFrame) main).onBackup());
		if (new File(appHome, "config.ini").exists()) // the obm edition's Backup asks for its options first
			click(((BaseDialog) DesktopStartTest.showingWindow("BackupOptionsDialog")).okButton);
		// The progress dialog's private finished flag is polled every 100 ms, up to 600 times, so
		// the wait ends after about 60 seconds even if the flag never turns true; the loop itself
		// does not fail.
		Window progress = DesktopStartTest.showingWindow("JMultitaskBackupProgressDialog");
		for (int i = 0; i < 600 && !(Boolean) NewBackupSetWizardTest.field(progress, progress.getClass(), "finished"); i++)
			Thread.sleep(100);
		// A further 300 ms passes after the flag before jLogArea is read, so text posted to the
		// log near the end has time to show.
		Thread.sleep(300);
		backupLog = ((JTextComponent) NewBackupSetWizardTest.field(progress, progress.getClass(), "jLogArea")).getText();
		// The log is taken before Stop is clicked; the main frame goes back to the caller, which
		// opens the restore from it.
		click((Component) NewBackupSetWizardTest.field(progress, progress.getClass(), "jStopButton"));
		return main;
	}

	/** A message key (BS_STOP_SUCCESS, RESTORE_MGR_CREATE_DIR …) where its words belong. */
	private static final Pattern KEY = Pattern.compile("\\b[A-Z]+_[A-Z_]+\\b");

	/** What the progress of the last backup logInAndBackUp ran showed. */
	private String backupLog;

	/**
	 * The backup's progress shows the engine's messages in words, the working folder with its own;
	 * no message shows as its key.
	 */
	@Test
	void theBackupsProgressShowsItsMessagesInWords(@TempDir File source) throws Exception
	{
		// Skipped rather than failed where no display is available, since the test opens real
		// windows.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		// Both properties are set before the client starts and, being JVM-wide, stay set for every
		// later test in the same run.
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			Files.writeString(new File(source, "a.txt").toPath(), "hello");
			logInAndBackUp(source, server);
			// TEMP_DIR came from logInAndBackUp's edit of the profile, so the working folder
			// reported must be userHome/temp.
			assertTrue(backupLog.contains("Using working directory " + userHome + "/temp"), backupLog);
			// Passing the whole log as the failure message shows which line held a key.
			assertFalse(KEY.matcher(backupLog).find(), backupLog);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void theTickedFileOfTheChosenJobComesBackToTheAlternateLocation(@TempDir File source, @TempDir File restored) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			// A fixed seed gives the same 100000 bytes on every run, and the second backup has
			// 100000 zero bytes in their place, so matching bytes after the restore show that the
			// first job, not the second, was restored.
			byte[] bytes = new byte[100000];
			new java.util.Random(2).nextBytes(bytes);
			Files.write(new File(source, "a.bin").toPath(), bytes);
			Frame main = logInAndBackUp(source, server);
			// Keeps the two backups at least one second apart in time.
			Thread.sleep(1000);
			Files.write(new File(source, "a.bin").toPath(), new byte[100000]);
			// Already logged in, the second backup is started straight from the main frame without
			// logInAndBackUp's profile edits; its progress is polled the same way, then Stop is
			// clicked.
			SwingUtilities.invokeLater(() -> ((com.ixdaria.obc.ui.JMainFrame) main).onBackup());
			Window second = DesktopStartTest.showingWindow("JMultitaskBackupProgressDialog");
			for (int i = 0; i < 600 && !(Boolean) NewBackupSetWizardTest.field(second, second.getClass(), "finished"); i++)
				Thread.sleep(100);
			click((Component) NewBackupSetWizardTest.field(second, second.getClass(), "jStopButton"));

			click((Component) NewBackupSetWizardTest.field(main, main.getClass(), "jRestoreButton"));
			Window wizard = DesktopStartTest.showingWindow("JACBRestoreWizardDialog");
			assertNotNull(wizard, "the main frame's restore wizard");
			// The wizard's radio buttons, destination item and Start button are private fields of
			// its superclass, so every lookup on the wizard goes through that class.
			Class<?> type = wizard.getClass().getSuperclass();
			// The panel wraps the radio button, and the click goes to the button itself.
			click(((JIxdariaRadioButtonPanel) NewBackupSetWizardTest.field(wizard, type, "jAlternateDestRadioButton")).getRadioButton());
			// find searches the alternate destination item for its JTextComponent, the box the
			// folder is typed into on the event thread.
			JTextComponent destination = NewBackupSetWizardTest.find((Container) NewBackupSetWizardTest.field(wizard, type, "jAlternateDestItem"), JTextComponent.class);
			SwingUtilities.invokeAndWait(() -> destination.setText(restored.getPath()));
			JFileRestorer page = NewBackupSetWizardTest.find(wizard, JFileRestorer.class);
			// Each combo box gets its last index; getItemCount is read inside invokeAndWait, on
			// the event thread, so the index fits the list as it stands when it is set.
			for (String name : new String[] {"jAsOfDateComboBox", "jAsOfTimeComboBox"})
			{
				JComboBox<?> list = (JComboBox<?>) NewBackupSetWizardTest.field(page, JFileRestorer.class, name);
				SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(list.getItemCount() - 1));
			}
			JTree tree = NewBackupSetWizardTest.find(page, JTree.class);
			// Expanding the source folder's row makes a.bin visible to row(); expandRow does
			// nothing for -1, so if the folder is not listed the file's row is not found either.
			SwingUtilities.invokeAndWait(() -> tree.expandRow(row(tree, source.getName())));
			// One MOUSE_PRESSED four pixels inside the row's left edge, at half its height, ticks
			// the file; it is dispatched inside invokeAndWait, so the tick is in place before
			// Start is clicked.
			SwingUtilities.invokeAndWait(() -> {
				Rectangle file = tree.getRowBounds(row(tree, "a.bin"));
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, file.x + 4, file.y + file.height / 2, 1, false, MouseEvent.BUTTON1));
			});
			click((Component) NewBackupSetWizardTest.field(wizard, type, "jStartButton"));

			// Start opens JRestoreProgressDialog, whose jOKButton is declared one class up; OK is
			// polled every 100 ms for up to about 60 seconds until the restore enables it.
			Window restore = DesktopStartTest.showingWindow("JRestoreProgressDialog");
			assertNotNull(restore, "the restore's progress");
			AbstractButton ok = (AbstractButton) NewBackupSetWizardTest.field(restore, restore.getClass().getSuperclass(), "jOKButton");
			for (int i = 0; i < 600 && !ok.isEnabled(); i++)
				Thread.sleep(100);
			// A restore to an alternate location keeps the source's full path under the chosen
			// folder: with restored at /r and source at /s the file is /r/s/a.bin.
			assertArrayEquals(bytes, Files.readAllBytes(new File(restored, source.getPath() + "/a.bin").toPath()));
			String log = ((JTextComponent) NewBackupSetWizardTest.field(restore, restore.getClass(), "jLogTextArea")).getText();
			// The progress log has to name the source path and show no message key.
			assertTrue(log.contains(source.getPath()) && !KEY.matcher(log).find(), log);
			click(ok);
			// The wizard is disposed, so only the main frame is left when its restore log is
			// opened.
			SwingUtilities.invokeAndWait(wizard::dispose);

			// The restore log button sits on the main frame's private summary panel, so the panel
			// is fetched first and the button is read from the panel's own class.
			Object summary = NewBackupSetWizardTest.field(main, main.getClass(), "jSummaryPanel");
			click((Component) NewBackupSetWizardTest.field(summary, summary.getClass(), "jRestoreLogButton"));
			Window logs = DesktopStartTest.showingWindow("JRestoreLogDialog");
			// jLogList and jLogTextArea are read through JBackupLogDialog, where they are
			// declared; exactly one entry means this one restore wrote one log.
			JList<?> list = (JList<?>) NewBackupSetWizardTest.field(logs, JBackupLogDialog.class, "jLogList");
			assertEquals(1, list.getModel().getSize(), "the restore's log is listed");
			// Selecting the entry fills jLogTextArea with that log's lines, which must name the
			// restore path and the completion line.
			SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
			String lines = ((JTextComponent) NewBackupSetWizardTest.field(logs, JBackupLogDialog.class, "jLogTextArea")).getText();
			assertTrue(lines.contains("Restore file: " + restored.getPath()) && lines.contains("Restore completed successfully."), lines);
			SwingUtilities.invokeAndWait(logs::dispose);
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * Choosing the alternate location after ticking "Select all" on the folder shown lists the
	 * job's files anew: the box is unticked with the ticks; ticked again, Start restores the file.
	 */
	@Test
	void selectAllFollowsTheTicksWhenTheAlternateLocationListsTheFilesAnew(@TempDir File source, @TempDir File restored) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			Files.writeString(new File(source, "a.txt").toPath(), "hello");
			Frame main = logInAndBackUp(source, server);
			click((Component) NewBackupSetWizardTest.field(main, main.getClass(), "jRestoreButton"));
			Window wizard = DesktopStartTest.showingWindow("JACBRestoreWizardDialog");
			Class<?> type = wizard.getClass().getSuperclass();
			JFileRestorer page = NewBackupSetWizardTest.find(wizard, JFileRestorer.class);
			JTree tree = NewBackupSetWizardTest.find(page, JTree.class);
			// Select all acts on the folder selected in the tree, so the source folder's row is
			// selected before it is clicked.
			AbstractButton selectAll = (AbstractButton) NewBackupSetWizardTest.field(page, JFileRestorer.class, "jSelectAllCheckBox");
			SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(row(tree, source.getName())));
			click(selectAll);
			// The restore set's included files hold the ticks; a non-empty list shows Select all
			// ticked the folder's file.
			assertFalse(page.getRestoreSet().getIncludedFiles().isEmpty(), "Select all ticks the folder's file");

			// The radio click comes before any folder is typed in; switching the destination alone
			// rebuilds the list.
			click(((JIxdariaRadioButtonPanel) NewBackupSetWizardTest.field(wizard, type, "jAlternateDestRadioButton")).getRadioButton());
			assertTrue(page.getRestoreSet().getIncludedFiles().isEmpty());
			assertFalse(selectAll.isSelected(), "Select all goes with the ticks of the files listed anew");

			JTextComponent destination = NewBackupSetWizardTest.find((Container) NewBackupSetWizardTest.field(wizard, type, "jAlternateDestItem"), JTextComponent.class);
			SwingUtilities.invokeAndWait(() -> destination.setText(restored.getPath()));
			// The folder's row is selected and Select all clicked again, because the ticks made
			// earlier were cleared.
			SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(row(tree, source.getName())));
			click(selectAll);
			click((Component) NewBackupSetWizardTest.field(wizard, type, "jStartButton"));
			Window restore = DesktopStartTest.showingWindow("JRestoreProgressDialog");
			AbstractButton ok = (AbstractButton) NewBackupSetWizardTest.field(restore, restore.getClass().getSuperclass(), "jOKButton");
			for (int i = 0; i < 600 && !ok.isEnabled(); i++)
				Thread.sleep(100);
			// Same path rule as the other alternate-location test: the source's full path under
			// restored, then a.txt.
			assertEquals("hello", Files.readString(new File(restored, source.getPath() + "/a.txt").toPath()));
			click(ok);
			SwingUtilities.invokeAndWait(wizard::dispose);
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * A link whose target the job does not hold, clicked first in the wizard's tree, is answered
	 * with the wizard's own message that its target is not found.
	 */
	@Test
	void aLinkClickedFirstWhoseTargetIsNotInTheJobShowsThatItsTargetIsNotFound(@TempDir File source, @TempDir File outside) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			Files.writeString(new File(source, "a.txt").toPath(), "hello");
			File link = new File(source, "l");
			// The link's target is another temporary folder outside source; creating a symbolic
			// link needs a file system that allows them, otherwise this line throws and the test
			// fails.
			Files.createSymbolicLink(link.toPath(), outside.toPath());
			Frame main = logInAndBackUp(source, server);

			click((Component) NewBackupSetWizardTest.field(main, main.getClass(), "jRestoreButton"));
			Window wizard = DesktopStartTest.showingWindow("JACBRestoreWizardDialog");
			JTree tree = NewBackupSetWizardTest.find(NewBackupSetWizardTest.find(wizard, JFileRestorer.class), JTree.class);
			SwingUtilities.invokeAndWait(() -> tree.expandRow(row(tree, source.getName())));
			// Queued with invokeLater, since the press brings up JMessageDialog and the test
			// thread must be free to look for it.
			SwingUtilities.invokeLater(() -> {
				Rectangle row = tree.getRowBounds(row(tree, "l"));
				// The press lands two pixels short of the row's right end, on the name, rather
				// than at the left where the other tests press to tick a file.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, row.x + row.width - 2, row.y + row.height / 2, 1, false, MouseEvent.BUTTON1));
			});
			Window message = DesktopStartTest.showingWindow("JMessageDialog");
			assertNotNull(message, "the message that the link's target is not found");
			// The expected text is the wizard's LINK_TARGET_NOT_FOUND_MSG filled in with the
			// link's path.
			assertEquals(com.ixdaria.obc.ui.Messages.messages.getMessage("LINK_TARGET_NOT_FOUND_MSG", link.getPath()),
				((JLabel) NewBackupSetWizardTest.field(message, message.getClass(), "jMsgLabel")).getText());
			SwingUtilities.invokeAndWait(message::dispose);
			SwingUtilities.invokeAndWait(wizard::dispose);
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * To the original location (the wizard's default), a file changed since its backup is asked
	 * about and, after Yes, overwritten with its backed-up copy.
	 */
	@Test
	void aChangedFileInTheOriginalLocationIsOverwrittenAfterYes(@TempDir File source) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			File a = new File(source, "a.bin");
			Files.writeString(a.toPath(), "backed up");
			Frame main = logInAndBackUp(source, server);
			// The file now differs from its backed-up copy, which is what makes Start ask before
			// overwriting.
			Files.writeString(a.toPath(), "changed");

			click((Component) NewBackupSetWizardTest.field(main, main.getClass(), "jRestoreButton"));
			Window wizard = DesktopStartTest.showingWindow("JACBRestoreWizardDialog");
			JTree tree = NewBackupSetWizardTest.find(NewBackupSetWizardTest.find(wizard, JFileRestorer.class), JTree.class);
			SwingUtilities.invokeAndWait(() -> tree.expandRow(row(tree, source.getName())));
			SwingUtilities.invokeAndWait(() -> {
				Rectangle file = tree.getRowBounds(row(tree, "a.bin"));
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, file.x + 4, file.y + file.height / 2, 1, false, MouseEvent.BUTTON1));
			});
			// No destination is chosen here, so Start restores in place.
			click((Component) NewBackupSetWizardTest.field(wizard, wizard.getClass().getSuperclass(), "jStartButton"));
			// The overwrite question is a JAdvancedConfirmDialog; its Yes button is declared on
			// JBasicConfirmDialog and read through that class.
			Window ask = DesktopStartTest.showingWindow("JAdvancedConfirmDialog");
			assertNotNull(ask, "the question whether to overwrite");
			click((Component) NewBackupSetWizardTest.field(ask, JBasicConfirmDialog.class, "jYesButton"));

			Window restore = DesktopStartTest.showingWindow("JRestoreProgressDialog");
			AbstractButton ok = (AbstractButton) NewBackupSetWizardTest.field(restore, restore.getClass().getSuperclass(), "jOKButton");
			for (int i = 0; i < 600 && !ok.isEnabled(); i++)
				Thread.sleep(100);
			assertEquals("backed up", Files.readString(a.toPath()));
			click(ok);
			SwingUtilities.invokeAndWait(wizard::dispose);
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * An Exchange Server 2010 set (application version 14) restored to the original location asks
	 * first whether to overwrite the Exchange database.
	 */
	@Test
	void anExchange2010SetToTheOriginalLocationAsksBeforeOverwritingTheDatabase(@TempDir File source) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			Files.writeString(new File(source, "a.bin").toPath(), "backed up");
			Frame main = logInAndBackUp(source, server);
			// The element returned for the first backup set is changed after the backup, on the
			// client's side, so the restore wizard sees the set as that application type and
			// version.
			org.w3c.dom.Element set = com.ixdaria.obc.ui.UploadBase.getBackupSet(0).getElement();
			set.setAttribute("TYPE", "Microsoft Exchange Server");
			set.setAttribute("APP_VERSION", "14");

			click((Component) NewBackupSetWizardTest.field(main, main.getClass(), "jRestoreButton"));
			Window wizard = DesktopStartTest.showingWindow("JACBRestoreWizardDialog");
			JTree tree = NewBackupSetWizardTest.find(NewBackupSetWizardTest.find(wizard, JFileRestorer.class), JTree.class);
			SwingUtilities.invokeAndWait(() -> tree.expandRow(row(tree, source.getName())));
			SwingUtilities.invokeAndWait(() -> {
				Rectangle file = tree.getRowBounds(row(tree, "a.bin"));
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, file.x + 4, file.y + file.height / 2, 1, false, MouseEvent.BUTTON1));
			});
			click((Component) NewBackupSetWizardTest.field(wizard, wizard.getClass().getSuperclass(), "jStartButton"));
			// This question comes as a plain JBasicConfirmDialog and is checked by its text
			// against CONFIRM_OVERWRITE_EXCHANGE_DB_QUESTION.
			Window ask = DesktopStartTest.showingWindow("JBasicConfirmDialog");
			assertNotNull(ask, "the question whether to overwrite the Exchange database");
			assertEquals(com.ixdaria.obc.ui.Messages.resources.getMessage("CONFIRM_OVERWRITE_EXCHANGE_DB_QUESTION"),
				((JLabel) NewBackupSetWizardTest.field(ask, JBasicConfirmDialog.class, "jMsgLabel")).getText());
			// No is clicked, so no restore starts and no progress dialog is waited for.
			click((Component) NewBackupSetWizardTest.field(ask, JBasicConfirmDialog.class, "jNoButton"));
			SwingUtilities.invokeAndWait(wizard::dispose);
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * The decrypt of a set's local copy (obm edition), opened by the main frame's button, to the
	 * original location: a file changed since its backup is asked about and, after Yes, decrypted
	 * over; a deleted one comes back; the progress names each file Decrypt file.
	 */
	@Test
	void theLocalCopysDecryptAsksAboutAChangedFileAndOverwritesItAfterYes(@TempDir File source, @TempDir File copy) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			// Written before logInAndBackUp, this config.ini makes it also click OK on
			// BackupOptionsDialog before the backup's progress shows.
			Files.writeString(new File(appHome, "config.ini").toPath(), "app.system.product.name=obm\n");
			File profile = new File(data, "users/ann/profile.xml");
			// Every BACKUP_SET tag gains a local copy in the copy folder, kept by jobs, before
			// logInAndBackUp applies its own edits to the same file.
			Files.writeString(profile.toPath(), Files.readString(profile.toPath())
				.replace("<BACKUP_SET ", "<BACKUP_SET LOCAL_COPY=\"Y\" LOCAL_COPY_PATH=\"" + copy + "\" LOCAL_COPY_RETENTION_TYPE=\"JOBS\" "));
			File a = new File(source, "a.bin"), b = new File(source, "b.bin");
			Files.writeString(a.toPath(), "backed up");
			Files.writeString(b.toPath(), "b");
			Frame main = logInAndBackUp(source, server);
			// After the backup a.bin is changed and b.bin deleted, so the decrypt meets one file
			// to ask about and one to bring back.
			Files.writeString(a.toPath(), "changed");
			Files.delete(b.toPath());

			click((Component) NewBackupSetWizardTest.field(main, main.getClass(), "jUnzipButton"));
			Window wizard = DesktopStartTest.showingWindow("JDecryptLocalCopyWizardDialog");
			Class<?> type = wizard.getClass().getSuperclass();
			JList<?> sets = (JList<?>) NewBackupSetWizardTest.field(wizard, type, "jBSetList");
			SwingUtilities.invokeAndWait(() -> sets.setSelectedIndex(0));
			click((Component) NewBackupSetWizardTest.field(wizard, type, "jNextButton"));
			JFileRestorer page = null;
			// The file page is looked up every 100 ms, up to 300 times, about 30 seconds, as it
			// appears only once Next has been handled.
			for (int i = 0; i < 300 && (page = NewBackupSetWizardTest.find(wizard, JFileRestorer.class)) == null; i++)
				Thread.sleep(100);
			JTree tree = NewBackupSetWizardTest.find(page, JTree.class);
			SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(row(tree, source.getName())));
			// Select all ticks the files of the selected source folder, the deleted b.bin
			// included.
			click((Component) NewBackupSetWizardTest.field(page, JFileRestorer.class, "jSelectAllCheckBox"));
			click((Component) NewBackupSetWizardTest.field(wizard, type, "jStartButton"));
			Window ask = DesktopStartTest.showingWindow("JAdvancedConfirmDialog");
			assertNotNull(ask, "the question whether to overwrite");
			click((Component) NewBackupSetWizardTest.field(ask, JBasicConfirmDialog.class, "jYesButton"));

			Window decrypt = DesktopStartTest.showingWindow("JDecryptProgressDialog");
			// The decrypt dialog's jOKButton is declared two classes up, and its jLogTextArea one
			// class up.
			AbstractButton ok = (AbstractButton) NewBackupSetWizardTest.field(decrypt, decrypt.getClass().getSuperclass().getSuperclass(), "jOKButton");
			for (int i = 0; i < 600 && !ok.isEnabled(); i++)
				Thread.sleep(100);
			assertEquals("backed up", Files.readString(a.toPath()));
			assertEquals("b", Files.readString(b.toPath()));
			String log = ((JTextComponent) NewBackupSetWizardTest.field(decrypt, decrypt.getClass().getSuperclass(), "jLogTextArea")).getText();
			// Each file's line must read Decrypt file, and no line Restore file.
			assertTrue(log.contains("Decrypt file") && !log.contains("Restore file"), log);
			click(ok);
			SwingUtilities.invokeAndWait(wizard::dispose);
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * In the edition with backup sets (an obm config.ini) the wizard's first page deletes all
	 * files of the set: Delete all files, Yes; the set's files are gone from the server and the
	 * delete's progress ends with its OK enabled.
	 */
	@Test
	void deleteAllFilesEmptiesTheSetOnTheServerAndItsProgressEnds() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			// config.ini names the obm product before login; in this edition Restore opens
			// JRestoreWizardDialog with its own jDeleteButton.
			Files.writeString(new File(appHome, "config.ini").toPath(), "app.system.product.name=obm\n");
			Frame main = DesktopStartTest.logIn(appHome, userHome, server);
			SwingUtilities.invokeAndWait(DesktopStartTest.showingWindow("JBuSrcDialog")::dispose);
			// Instead of a backup, a file is written straight into the server's storage under the
			// set's id and a backup-time folder, so the set holds something to delete.
			File stored = new File(data, "users/ann/files/" + com.ixdaria.obc.ui.UploadBase.getBackupSet(0).getId() + "/2026-01-01-00-00-00/a.bin");
			stored.getParentFile().mkdirs();
			Files.writeString(stored.toPath(), "backed up");

			click((Component) NewBackupSetWizardTest.field(main, main.getClass(), "jRestoreButton"));
			Window wizard = DesktopStartTest.showingWindow("JRestoreWizardDialog");
			click((Component) NewBackupSetWizardTest.field(wizard, wizard.getClass(), "jDeleteButton"));
			// Yes on the confirm dialog starts the delete and opens its progress dialog.
			click((Component) NewBackupSetWizardTest.field(DesktopStartTest.showingWindow("JBasicConfirmDialog"), JBasicConfirmDialog.class, "jYesButton"));
			Window delete = DesktopStartTest.showingWindow("JRestoreDeleteBSetProgressDialog");
			AbstractButton ok = (AbstractButton) NewBackupSetWizardTest.field(delete, delete.getClass().getSuperclass().getSuperclass(), "jOKButton");
			// Polled up to 300 times, then asserted, so a delete whose OK never enables fails with
			// a message instead of going on.
			for (int i = 0; i < 300 && !ok.isEnabled(); i++)
				Thread.sleep(100);
			assertTrue(ok.isEnabled(), "the delete's progress ends");
			// The stored file being gone shows the server removed the set's files.
			assertFalse(stored.exists());
			click(ok);
			SwingUtilities.invokeAndWait(wizard::dispose);
		}
		finally
		{
			server.stop();
		}
	}
}
