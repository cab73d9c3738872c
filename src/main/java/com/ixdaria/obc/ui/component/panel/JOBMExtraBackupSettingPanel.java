package com.ixdaria.obc.ui.component.panel;

/**
 * The extra backup page: the backups run besides the schedule, at login, at logout, when the
 * computer is idle and at shutdown.
 */
public class JOBMExtraBackupSettingPanel extends JOBMAttributeSettingPanel
{
	public JOBMExtraBackupSettingPanel()
	{
		super();
		addFlag("UPLOAD_ON_LOGIN", "UPLOAD_ON_LOGIN");
		addFlag("LOGOUT_BACKUP", "LOGOUT_BACKUP");
		addFlag("UPLOAD_ON_IDLE", "UPLOAD_ON_IDLE");
		addFlag("UPLOAD_ON_SHUTDOWN", "UPLOAD_ON_SHUTDOWN");
	}

	public static JOBMSettingPanel create()
	{
		return new JOBMExtraBackupSettingPanel();
	}
}
