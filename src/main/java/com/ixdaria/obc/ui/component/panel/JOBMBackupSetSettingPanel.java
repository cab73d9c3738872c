package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.obc.ui.BackupHistory;
import com.ixdaria.obc.ui.UIResources;

import java.util.ArrayList;

import javax.swing.JTextField;

/**
 * The general page of the backup set settings: the set's name, which must be given and not be
 * another set's name.
 */
public class JOBMBackupSetSettingPanel extends JOBMAttributeSettingPanel
{
	private final ArrayList backupSets;
	private final JTextField jNameTextField;

	public JOBMBackupSetSettingPanel(ArrayList backupSets)
	{
		super();
		this.backupSets = backupSets;
		jNameTextField = addText("NAME", "NAME");
	}

	public static JOBMSettingPanel create(ArrayList backupSets)
	{
		return new JOBMBackupSetSettingPanel(backupSets);
	}

	/**
	 * Checks the page and writes it into the set; the new backup set wizard calls it before it
	 * leaves the page.
	 */
	public void validateSettings() throws Exception
	{
		save();
	}

	public void save() throws Exception
	{
		if (backupSet == null)
			return;
		String name = jNameTextField.getText().trim();
		if (name.length() == 0)
			throw new Exception(UIResources.resources.getMessage("BACKUP_SET_NAME_EMPTY"));
		Object other = BackupHistory.findBackupSet(backupSets, name);
		if (other != null && other != backupSet)
			throw new Exception(UIResources.resources.getMessage("BACKUP_SET_NAME_EXISTS", name));
		super.save();
	}
}
