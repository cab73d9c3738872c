package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.obc.ui.ProfileHandler;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.window.JBasicCtrlFrame;

import backupserver.BackupServer;

/**
 * The trial sign-up from the desktop's start: obc on a fresh user home, against a server that takes
 * trial sign-ups, opens the registration wizard; a taken name gets the server's answer, a new one
 * makes the trial account and opens the main frame logged in to it.
 */
class RegistrationWizardTest
{
	@TempDir
	File data;

	@TempDir
	File appHome;

	@TempDir
	File userHome;

	/**
	 * Sets name, password, its confirmation and an e-mail built from the name inside
	 * invokeAndWait, so the fields hold these values before OK is clicked; the click is queued
	 * with invokeLater, so this thread returns at once and can go on to wait for the window OK
	 * brings up.
	 */
	private static void signUp(Frame wizard, AbstractButton ok, String name) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				DesktopStartTest.field(wizard, "jLoginNameTextField").setText(name);
				DesktopStartTest.field(wizard, "jLoginPasswordField").setText("secret1");
				DesktopStartTest.field(wizard, "jConfirmPasswordField").setText("secret1");
				DesktopStartTest.field(wizard, "jEmailTextField").setText(name + "@example.com");
			}
			catch (Exception e)
			{
				// The Runnable cannot throw checked reflection exceptions, so they are rethrown
				// unchecked; invokeAndWait then hands them to the caller wrapped in an
				// InvocationTargetException.
				throw new IllegalStateException(e);
			}
		});
		SwingUtilities.invokeLater(ok::doClick);
	}

	@Test
	void aFirstStartSignsUpATrialAccountAndATakenNameGetsTheServersAnswer() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		BackupServer server = ServerStandIn.start(data, true);
		try
		{
			Files.writeString(new File(appHome, "custom.xml").toPath(),
				"<custom><protocol>http</protocol><host>127.0.0.1</host><port>" + server.getPort() + "</port></custom>");
			Class.forName("obc").getMethod("main", String[].class).invoke(null, (Object) new String[] {appHome.getPath(), userHome.getPath()});
			Frame wizard = DesktopStartTest.showing("com.ixdaria.obc.ui.JRegistrationWizard");
			assertNotNull(wizard, "the sign-up of a first start");
			// jOKButton is declared on JBasicCtrlFrame, an ancestor of the wizard's class, so the
			// field is looked up on that class.
			Field okField = JBasicCtrlFrame.class.getDeclaredField("jOKButton");
			okField.setAccessible(true);
			AbstractButton ok = (AbstractButton) okField.get(wizard);

			signUp(wizard, ok, "ann");
			Window refused = DesktopStartTest.showingWindow("JMessageDialog");
			assertNotNull(refused, "the server's answer");
			Field text = refused.getClass().getDeclaredField("jMsgLabel");
			text.setAccessible(true);
			// The expected text is NEW_TRIAL_ACCOUNT_EXIST filled in with the refused name.
			assertEquals(UIResources.resources.getMessage("NEW_TRIAL_ACCOUNT_EXIST", new Object[] {"ann"}), ((JLabel) text.get(refused)).getText());
			SwingUtilities.invokeAndWait(refused::dispose);

			// The same wizard and OK button are used again once the message is closed; this time a
			// new login must end in the main frame.
			signUp(wizard, ok, "carl");
			assertNotNull(DesktopStartTest.showing("com.ixdaria.obc.ui.JMainFrame"), "the main frame");
			assertEquals("carl", ProfileHandler.getUserProfile().getLoginName());
		}
		finally
		{
			// Disposes every window the JVM still holds, one at a time on the event thread,
			// including those the started client opened.
			for (Window window : Window.getWindows())
			{
				SwingUtilities.invokeAndWait(window::dispose);
			}
			server.stop();
		}
	}
}
