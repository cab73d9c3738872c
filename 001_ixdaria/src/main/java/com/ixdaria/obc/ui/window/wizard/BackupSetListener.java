/*
 * Callback that receives the backup set a wizard produces when it finishes.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.backup.BackupSetInfo;

import java.util.EventListener;

public interface BackupSetListener extends EventListener
{
	public void onBackupSetCreated(BackupSetInfo bSet);
}
