package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A page of the backup set settings dialog: setBackupSet shows a set's settings, commit writes
 * what the page shows back into the set.
 */
public abstract class JOBMSettingPanel extends JPanel implements ActionListener
{
	protected BackupSet backupSet = null;

	public JOBMSettingPanel()
	{
		super();
	}

	public BackupSet getBackupSet()
	{
		return backupSet;
	}

	public void setBackupSet(BackupSet backupSet)
	{
		this.backupSet = backupSet;
		load();
	}

	/**
	 * Saves the page; a value the page can't take is shown as an error and leaves the set as it
	 * was.
	 */
	public void commit()
	{
		try
		{
			save();
		}
		catch (Exception e)
		{
			Dialogs.showError(getTopLevelAncestor(), e.getMessage());
		}
	}

	/**
	 * Pages that can be locked override this; by default a page can be edited.
	 */
	protected boolean isUserEditable()
	{
		return true;
	}

	/**
	 * Called before a set's settings are shown; pages override it to restore their controls.
	 */
	protected void resetSettings()
	{
	}

	protected abstract void load();

	public abstract void save() throws Exception;

	public void actionPerformed(ActionEvent e)
	{
	}
}
