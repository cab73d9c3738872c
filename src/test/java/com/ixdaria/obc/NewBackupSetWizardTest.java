package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.CryptoSettings;
import com.ixdaria.obc.ui.component.panel.editor.JOBMEncryptionEditor;
import com.ixdaria.obc.ui.component.panel.explorer.JFileTreeExplorer;
import com.ixdaria.obc.ui.UploadBase;

import backupserver.BackupServer;

/**
 * The new backup set wizard the start opens for a user without sets, worked as a user works it:
 * a source folder ticked in the tree, Next, a schedule day and time, Next, an encryption key,
 * OK; then the main frame's Save. The set is the main frame's and is in the profile on the server,
 * its key in config.sys; its scheduled backup runs with nothing more than the login did.
 */
class NewBackupSetWizardTest
{
	@TempDir
	File data;

	@TempDir
	File appHome;

	@TempDir
	File userHome;

	/**
	 * Depth-first search for the first showing component of a type; hidden wizard pages are
	 * skipped, so after Next it finds the controls of the page now shown.
	 */
	static <T> T find(Container parent, Class<T> type)
	{
		for (Component c : parent.getComponents())
		{
			if (type.isInstance(c) && c.isShowing())
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * type must be the class that declares the field, which is why the OK button is read through
	 * the wizard's superclass.
	 */
	static Object field(Object owner, Class<?> type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * invokeAndWait waits only for run itself; the 300 ms sleep gives work that run queues time to
	 * finish before the next step.
	 */
	private static void onEdt(Runnable run) throws Exception
	{
		SwingUtilities.invokeAndWait(run);
		Thread.sleep(300);
	}

	/**
	 * A key whose confirmation differs gives no encryption setting: the wizard shows the
	 * editor's refusal and stays on the page.
	 */
	@Test
	void aKeyWhoseConfirmationDiffersIsRefused() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		JOBMEncryptionEditor editor = new JOBMEncryptionEditor();
		// The no-encryption box is cleared so the editor reads the two key fields, which differ
		// only in their last letter.
		Object box = field(editor, JOBMEncryptionEditor.class, "jNoEncryptionCheckBox");
		box.getClass().getMethod("setSelected", boolean.class).invoke(box, false);
		((JTextComponent) field(editor, JOBMEncryptionEditor.class, "jEncryptingKeyPasswordField")).setText("wizard-key");
		((JTextComponent) field(editor, JOBMEncryptionEditor.class, "jConfirmKeyPasswordField")).setText("wizard-kez");
		assertThrows(IllegalArgumentException.class, editor::getEncryption);
	}

	@Test
	void theWizardsSetIsTheMainFramesAndTheProfilesOnTheServer(@TempDir File source) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			// The replaceAll below strips every backup set from the profile, so the start treats
			// ann as a user without sets and opens the wizard.
			File profile = new File(data, "users/ann/profile.xml");
			// the client counts this computer as a NAS, which needs the NAS client module
			Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replaceAll("<BACKUP_SET .*</BACKUP_SET>", "")
				.replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\""));
			Files.writeString(new File(source, "a.txt").toPath(), "hello");
			Frame main = DesktopStartTest.logIn(appHome, userHome, server);
			Window wizard = DesktopStartTest.showingWindow("JNewBackupSetWizardDialog");
			assertNotNull(wizard, "the start's wizard for a user without sets");
			Class<?> type = wizard.getClass();

			JFileTreeExplorer explorer = find(wizard, JFileTreeExplorer.class);
			JTree tree = find(explorer, JTree.class);
			// selectPath only selects the row; the following press, four pixels into the row and
			// halfway down it, ticks the folder as a user's click would.
			onEdt(() -> explorer.selectPath(source.getPath()));
			onEdt(() -> {
				Rectangle row = tree.getPathBounds(tree.getSelectionPath());
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, row.x + 4, row.y + row.height / 2, 1, false));
			});
			AbstractButton next = (AbstractButton) field(wizard, type, "jNextButton");
			onEdt(next::doClick);

			SchedulePanel schedule = find(wizard, SchedulePanel.class);
			assertNotNull(schedule, "the schedule page");
			// Hour index 5 and minute index 30 come back in profile.xml as HOUR 5 and MINUTE 30,
			// so both lists start at 0.
			onEdt(() -> {
				schedule.scheduleEnabledBox.setSelected(true);
				schedule.mondayBox.setSelected(true);
				schedule.hourBox.setSelectedIndex(5);
				schedule.minuteBox.setSelectedIndex(30);
			});
			onEdt(next::doClick);

			Object editor = field(wizard, type, "jEncryptionPanel");
			Class<?> editorType = editor.getClass();
			// The click clears the no-encryption box so the key fields count; algorithm index 2 is
			// the entry read back below as AES.
			onEdt(() -> {
				try
				{
					((AbstractButton) find((Container) field(editor, editorType, "jNoEncryptionCheckBox"), AbstractButton.class)).doClick();
					((JComboBox<?>) field(editor, editorType, "jAlgorithmComboBox")).setSelectedIndex(2);
					((JTextComponent) field(editor, editorType, "jEncryptingKeyPasswordField")).setText("wizard-key");
					((JTextComponent) field(editor, editorType, "jConfirmKeyPasswordField")).setText("wizard-key");
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});
			onEdt(((AbstractButton) field(wizard, type.getSuperclass(), "jOKButton"))::doClick);

			BackupSetInfo set = (BackupSetInfo) UploadBase.getBackupSet(0);
			assertNotNull(set, "the main frame's set");
			JComponent save = (JComponent) field(main, main.getClass(), "jSaveButton");
			// invokeLater keeps the posted order, so the button gets enter, press and release as a
			// real click gives them.
			for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
				SwingUtilities.invokeLater(() -> save.dispatchEvent(new MouseEvent(save, id, System.currentTimeMillis(), 0, 1, 1, 1, false)));
			// Waiting for the Save's message dialog puts the reads of profile.xml and config.sys
			// after the save.
			Window saved = DesktopStartTest.showingWindow("JMessageDialog");
			assertNotNull(saved, "the save's message");
			SwingUtilities.invokeAndWait(saved::dispose);

			String stored = Files.readString(profile.toPath());
			assertTrue(stored.contains("NAME=\"" + set.getName() + "\""), stored);
			assertTrue(stored.contains("<SEL-SOURCE>" + source.getPath() + "</SEL-SOURCE>"), stored);
			// (?s) lets the pattern cross lines; the order HOUR, then MINUTE, then MON inside
			// WEEKLY_SCHEDULE is part of the match.
			assertTrue(stored.matches("(?s).*<WEEKLY_SCHEDULE [^>]*HOUR=\"5\" [^>]*MINUTE=\"30\" MON=\"Y\".*"), stored);
			assertTrue(stored.contains("TEMP_DIR=\"" + new File(userHome, "temp") + "\""), stored);
			ConfigurationFile config = new ConfigurationFile(new File(userHome, "config/config.sys"));
			config.load();
			CryptoSettings cipher = config.getBackupSet(set.getId());
			assertEquals("AES", cipher.getAlgorithm());
			assertEquals("wizard-key", cipher.getPassword());

			// the scheduler's backup of the set, started as the scheduler starts it, from what the
			// login left in the user's home
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dcom.ixdaria.obcs.sch.scheduler=true", "-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true",
				"-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true", "RunBackupSet", appHome.getPath(), set.getId(), "FILE", userHome.getPath())
				.directory(userHome).redirectErrorStream(true).redirectOutput(new File(userHome, "out.txt")).start();
			// Fails if the child JVM has not exited within 90 seconds; its output, kept in
			// out.txt, becomes the message of the count check below.
			assertTrue(p.waitFor(90, TimeUnit.SECONDS));
			// name + source joins a job folder's name with the absolute source path, so a job
			// holding the file is one with a.txt under that path; exactly one must exist.
			File[] jobs = new File(data, "users/ann/files/" + set.getId()).listFiles((d, name) -> new File(d, name + source + "/a.txt").isFile());
			assertEquals(1, jobs == null ? 0 : jobs.length, Files.readString(new File(userHome, "out.txt").toPath()));
		}
		finally
		{
			server.stop();
		}
	}
}
