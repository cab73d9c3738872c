package com.ixdaria.obc.ui.window;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.ui.window.wizard.BackupSetListener;

/**
 * Hands a set the new backup set wizard created to the settings dialog.
 */
class JOBMSettingDialogBackupSetListener implements BackupSetListener
{
	private final JOBMSettingDialog dialog;

	JOBMSettingDialogBackupSetListener(JOBMSettingDialog dialog)
	{
		this.dialog = dialog;
	}

	public void onBackupSetCreated(BackupSetInfo bSet)
	{
		JOBMSettingDialog.addBackupSetTo(dialog, bSet);
	}
}
