package com.ixdaria.obc.ui.component.panel;

/**
 * The command line tool page: the commands run before and after a backup, which can be removed.
 */
public class JOBMCmdToolSettingPanel extends JOBMAttributeSettingPanel
{
	public JOBMCmdToolSettingPanel()
	{
		super();
		addList("PRE-COMMAND", "PRE_BACKUP_COMMAND");
		addList("POST-COMMAND", "POST_BACKUP_COMMAND");
	}

	public static JOBMSettingPanel create()
	{
		return new JOBMCmdToolSettingPanel();
	}
}
