package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.backup.AccountInfo;
import com.ixdaria.obc.ui.ProfileHandler;
import com.ixdaria.obc.ui.UIResources;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * Shows the account of the loaded profile: the login name, the quota and the space the backup data
 * and the retained files take (in bytes).
 */
public class JUserProfileDialog extends JBasicCtrlDialog
{
	JPanel jFieldPanel = new JPanel(new GridLayout(0, 2, 8, 4));

	public JUserProfileDialog(Frame owner)
	{
		super(owner);
		setTitle(UIResources.resources.getMessage("USER_PROFILE"));
		jCancelButton.setVisible(false);
		jFieldPanel.setOpaque(false);
		AccountInfo profile = ProfileHandler.getUserProfile();
		if (profile != null)
		{
			addField("LOGIN_NAME", profile.getLoginName());
			addField("QUOTA", Long.toString(profile.getQuota()));
			addField("DATA_AREA", Long.toString(profile.getDataUsage()));
			addField("RETENTION_AREA", Long.toString(profile.getRecycleBinUsage()));
		}
		getBasePanel().add(jFieldPanel);
	}

	private void addField(String key, String value)
	{
		jFieldPanel.add(new JIxdariaLabel(UIResources.resources.getMessage(key) + " :"));
		jFieldPanel.add(new JIxdariaLabel(value));
	}
}
