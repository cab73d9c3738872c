/*
 * Lets wizard pages read and replace the shared backup set, see existing sets, and repack the
 * window.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.backup.BackupSetInfo;

import java.util.ArrayList;

public interface WizardContext
{
	public BackupSetInfo getBackupSet();

	public void setBackupSet(BackupSetInfo backupSet);

	public ArrayList getExistingBackupSets();

	public void packWindow();
}
