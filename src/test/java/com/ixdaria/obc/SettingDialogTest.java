package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.ui.JIxdariaCheckBoxPanel;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.ui.ProfileHandler;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.component.JNotesIniPathItem;
import com.ixdaria.obc.ui.component.panel.JOBMBackupSetSettingPanel;
import com.ixdaria.obc.ui.window.JACBSettingDialog;
import com.ixdaria.obc.ui.window.JOBMSettingDialog;

import backupserver.BackupServer;

/**
 * The settings dialog of the single-set edition on the logged-in profile's set: in-file delta
 * switched on, a retention of 14 days, OK; the profile on the server holds both.
 */
class SettingDialogTest
{
	@TempDir
	File data;

	@TempDir
	File home;

	private static Object field(Object owner, String name) throws Exception
	{
		for (Class<?> type = owner.getClass(); ; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			}
			catch (NoSuchFieldException e)
			{
				// declared further up
			}
		}
	}

	@Test
	void theChangedDeltaAndRetentionAreInTheProfileOnTheServer() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			SchedulePanelTest.login(home, server);
			JACBSettingDialog dialog = new JACBSettingDialog(null);
			((JIxdariaCheckBoxPanel) field(field(dialog, "jDeltaPanel"), "jEnableDeltaCheckBox")).setSelected(true);
			((JTextField) field(field(dialog, "jRetentionPanel"), "jPeriodTextField")).setText("14");
			((AbstractButton) field(dialog, "jOKButton")).doClick();

			String stored = Files.readString(new File(data, "users/ann/profile.xml").toPath());
			assertTrue(stored.contains(" DELTA=\"Y\""), stored);
			assertTrue(stored.matches("(?s).*<RETENTION_POLICY PERIOD=\"14\" UNIT=\"DAY\"/>.*"), stored);
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * The backup set settings dialog: of two sets the first removed with its delete button, Yes,
	 * OK; the profile on the server holds only the other.
	 */
	@Test
	void aRemovedSetIsGoneFromTheProfileOnTheServer() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			File profile = new File(data, "users/ann/profile.xml");
			Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("</ROOT>", "<BACKUP_SET ID=\"2\" NAME=\"Second\" TYPE=\"FILE\"/></ROOT>"));
			SchedulePanelTest.login(home, server);
			JOBMSettingDialog dialog = new JOBMSettingDialog((java.awt.Frame) null);
			SwingUtilities.invokeLater(((AbstractButton) field(dialog, "jDelButton"))::doClick);
			Window ask = DesktopStartTest.showingWindow("JBasicConfirmDialog");
			SwingUtilities.invokeAndWait(((AbstractButton) field(ask, "jYesButton"))::doClick);
			SwingUtilities.invokeAndWait(((AbstractButton) field(dialog, "jOKButton"))::doClick);

			String stored = Files.readString(profile.toPath());
			assertTrue(!stored.contains("BackupSet-1") && stored.contains("NAME=\"Second\""), stored);
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * The settings dialog's source page of a Lotus Notes set: the notes.ini path typed into it, OK;
	 * the profile on the server holds it as the set's NOTES_INI. (The page's Lotus tree reports the
	 * Lotus library missing here; its message is closed.)
	 */
	@Test
	void theLotusSourcePagesNotesIniIsInTheProfileOnTheServer() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			File profile = new File(data, "users/ann/profile.xml");
			Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("TYPE=\"FILE\"", "TYPE=\"Lotus Notes\""));
			SchedulePanelTest.login(home, server);
			JOBMSettingDialog dialog = new JOBMSettingDialog((java.awt.Frame) null);
			SwingUtilities.invokeLater(((AbstractButton) field(dialog, "jSourceButton"))::doClick);
			Window refused = DesktopStartTest.showingWindow("JMessageDialog");
			if (refused != null)
			{
				SwingUtilities.invokeAndWait(refused::dispose);
			}
			SwingUtilities.invokeAndWait(() -> {
				try
				{
					((JNotesIniPathItem) field(field(field(dialog, "jSourcePanel"), "jLotusPanel"), "notesIniItem")).setPath("/opt/notes/notes.ini");
					((AbstractButton) field(dialog, "jOKButton")).doClick();
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});

			String stored = Files.readString(profile.toPath());
			assertTrue(stored.contains(" NOTES_INI=\"/opt/notes/notes.ini\""), stored);
		}
		finally
		{
			server.stop();
		}
	}

	/** The settings dialog's general page: the caption of the set's name stands on the row of its field. */
	@Test
	void aCaptionStandsOnTheRowOfItsField() throws Exception
	{
		java.awt.Container fields = (java.awt.Container) field(new JOBMBackupSetSettingPanel(new java.util.ArrayList()), "jFieldPanel");
		java.awt.GridBagLayout layout = (java.awt.GridBagLayout) fields.getLayout();
		assertEquals(layout.getConstraints(fields.getComponent(0)).gridy, layout.getConstraints(fields.getComponent(1)).gridy);
	}

	/** The first component of the type in the container whose text is the given one. */
	private static <T extends AbstractButton> T button(java.awt.Container c, Class<T> type, String text)
	{
		for (java.awt.Component child : c.getComponents())
		{
			if (type.isInstance(child) && text.equals(((AbstractButton) child).getText()))
				return type.cast(child);
			if (child instanceof java.awt.Container && button((java.awt.Container) child, type, text) != null)
				return button((java.awt.Container) child, type, text);
		}
		return null;
	}

	/**
	 * The settings dialog's filter page: Add opens the filter editor, a filter of the source folder
	 * excluding the files that end with .log is confirmed, then the dialog's OK; the profile on the
	 * server holds the filter, and its set, loaded again, leaves the folder's .log file out of the
	 * backup and keeps the other file.
	 */
	@Test
	void aFilterAddedOnTheFilterPageIsInTheProfileAndLeavesItsFilesOut(@TempDir File source) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			Files.writeString(new File(source, "a.txt").toPath(), "a");
			Files.writeString(new File(source, "b.log").toPath(), "b");
			File profile = new File(data, "users/ann/profile.xml");
			Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replaceAll("<SEL-SOURCE>.*</SEL-SOURCE>", "<SEL-SOURCE>" + source + "</SEL-SOURCE>"));
			SchedulePanelTest.login(home, server);
			JOBMSettingDialog dialog = new JOBMSettingDialog((java.awt.Frame) null);
			SwingUtilities.invokeAndWait(((AbstractButton) field(dialog, "jFilterButton"))::doClick);
			SwingUtilities.invokeLater(button((java.awt.Container) field(dialog, "jFilterPanel"), JButton.class, UIResources.resources.getMessage("ADD"))::doClick);
			Window editor = DesktopStartTest.showingWindow("JOBMCDPDialog");
			SwingUtilities.invokeAndWait(() -> {
				try
				{
					Object filter = field(editor, "jFilterPanel");
					((JTextField) field(filter, "jTopDirTextField")).setText(source.getPath());
					((JTextField) field(filter, "jPatternTextField")).setText("*.log");
					((AbstractButton) field(filter, "jAddPatternButton")).doClick();
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});
			SwingUtilities.invokeAndWait(((AbstractButton) field(editor, "jOKButton"))::doClick);
			SwingUtilities.invokeAndWait(((AbstractButton) field(dialog, "jOKButton"))::doClick);

			String stored = Files.readString(profile.toPath());
			assertTrue(stored.matches("(?s).*<FILTER [^>]*MATCH_MODE=\"END_WITH\" [^>]*PATH=\"" + source + "\"[^>]*><PATTERN>\\*\\.log</PATTERN></FILTER>.*"), stored);
			SchedulePanelTest.login(home, server);
			BackupSetInfo set = ProfileHandler.getUserProfile().getBackupSets().get(0);
			assertFalse(set.isSelected(source + "/b.log"));
			assertTrue(set.isSelected(source + "/a.txt"));
		}
		finally
		{
			server.stop();
		}
	}
}
