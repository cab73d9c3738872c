package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.backup.BackupSetInfo;

import java.util.ArrayList;

/**
 * The listeners of a wizard, told of each backup set it creates in the order they were added.
 */
public class BackupSetEventSupport
{
	private final ArrayList listeners = new ArrayList();

	public void addListener(BackupSetListener listener)
	{
		listeners.add(listener);
	}

	public void fireBackupSetCreated(BackupSetInfo backupSet)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			((BackupSetListener) listeners.get(i)).onBackupSetCreated(backupSet);
		}
	}
}
