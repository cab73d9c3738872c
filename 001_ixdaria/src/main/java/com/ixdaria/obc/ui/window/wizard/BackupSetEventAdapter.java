/*
 * Empty listener implementation, so subclasses override only the callbacks they need.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.backup.BackupSetInfo;

public abstract class BackupSetEventAdapter implements BackupSetListener
{
	public void onBackupSetCreated(final BackupSetInfo bSet)
	{}
}
