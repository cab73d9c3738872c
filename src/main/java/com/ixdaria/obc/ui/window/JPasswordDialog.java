package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaPasswordField;
import com.ixdaria.backup.AccountInfo;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.obc.ui.LoginSettingsStore;
import com.ixdaria.obc.ui.ProfileHandler;
import com.ixdaria.obc.ui.UIResources;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Asks for the login password when the configuration file keeps none. The password given must be
 * the one of the loaded profile; it is then kept in the configuration file for this session.
 */
public class JPasswordDialog extends JBasicCtrlDialog
{
	JIxdariaLabel jPasswordLabel = new JIxdariaLabel(UIResources.resources.getMessage("LOGIN_PASS") + " :");
	JIxdariaPasswordField jPasswordField = new JIxdariaPasswordField();

	public JPasswordDialog(Frame owner, boolean modal)
	{
		super(owner);
		setModal(modal);
		setTitle(UIResources.resources.getMessage("LOGIN_PASS"));
		getBasePanel().add(jPasswordLabel, BorderLayout.WEST);
		getBasePanel().add(jPasswordField, BorderLayout.CENTER);
	}

	/**
	 * A password is asked for when none is kept (null or empty).
	 */
	public static boolean isPasswordRequired(String password)
	{
		return (password == null) || "".equals(password);
	}

	protected void onOk()
	{
		String password = String.valueOf(jPasswordField.getPassword());
		AccountInfo profile = ProfileHandler.getUserProfile();
		if (profile == null || !password.equals(profile.getPassword()))
		{
			new JMessageDialog(this, UIResources.resources.getMessage("PASSWORD_INCORRECT"), JOptionPane.ERROR_MESSAGE).setVisible(true);
			return;
		}
		ConfigurationFile config = LoginSettingsStore.getConfig();
		config.setPassword(password);
		closeDialog();
	}
}
