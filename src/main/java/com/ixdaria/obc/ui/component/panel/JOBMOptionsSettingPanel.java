package com.ixdaria.obc.ui.component.panel;

/**
 * The options page: file permissions, shadow copy, removing temporary files after a backup and
 * the temporary folder.
 */
public class JOBMOptionsSettingPanel extends JOBMAttributeSettingPanel
{
	public JOBMOptionsSettingPanel()
	{
		super();
		addFlag("FILE_PERMISSION", "BACKUP_FILE_PERMISSION");
		addFlag("SHADOW_COPY", "VOLUME_SHADOW_COPY");
		addFlag("DELETE_TEMP_FILES", "DELETE_TEMP_FILES");
		addText("TEMP_DIR", "TEMPORARY_DIRECTORY");
	}

	public static JOBMSettingPanel create()
	{
		return new JOBMOptionsSettingPanel();
	}
}
