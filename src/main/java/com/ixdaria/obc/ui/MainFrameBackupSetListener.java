package com.ixdaria.obc.ui;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.ui.window.wizard.BackupSetListener;

/**
 * Adds each backup set a wizard creates to the main window's list of backup sets.
 */
class MainFrameBackupSetListener implements BackupSetListener
{
	public void onBackupSetCreated(BackupSetInfo bSet)
	{
		JMainFrame.addBackupSet(bSet);
	}
}
