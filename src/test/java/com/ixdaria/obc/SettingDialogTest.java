package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.ui.JIxdariaCheckBoxPanel;
import com.ixdaria.obc.ui.component.JNotesIniPathItem;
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
}
