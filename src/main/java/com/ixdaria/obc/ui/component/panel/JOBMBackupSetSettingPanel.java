package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.obc.ui.BackupHistory;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.window.wizard.WizardContext;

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
	private WizardContext wizard;

	public JOBMBackupSetSettingPanel(ArrayList backupSets)
	{
		super();
		this.backupSets = backupSets;
		jNameTextField = addText("NAME", "NAME");
	}

	/**
	 * The first page of the new backup set wizard: it shows and checks the wizard's set.
	 */
	public JOBMBackupSetSettingPanel(WizardContext wizard)
	{
		this(wizard.getExistingBackupSets());
		this.wizard = wizard;
	}

	/**
	 * Shows the wizard's set; its name can be changed unless the page is read-only or the set
	 * already exists.
	 */
	public void configure(boolean readOnly, boolean existingSet)
	{
		jNameTextField.setEditable(!readOnly && !existingSet);
		setBackupSet(wizard.getBackupSet());
	}

	public static JOBMSettingPanel create(ArrayList backupSets)
	{
		return new JOBMBackupSetSettingPanel(backupSets);
	}

	/**
	 * Checks the page and writes it into the set; the new backup set wizard calls it before it
	 * leaves the page.
	 */
	public void validateSettings()
	{
		if (wizard != null)
			backupSet = wizard.getBackupSet();
		try
		{
			save();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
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
