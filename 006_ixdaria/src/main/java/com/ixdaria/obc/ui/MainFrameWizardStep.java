/*
 * Forwards each backup set change from the wizard to JMainFrame.updateBackupSet.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.backup.BackupSet;
import com.ixdaria.obc.ui.window.wizard.BackupSetEventAdapter;

class MainFrameWizardStep extends BackupSetEventAdapter
{
	public void onBackupSetChanged(BackupSet backupSet)
	{
		JMainFrame.updateBackupSet(backupSet);
	}
}
