/*
 * Event listener notified through onEvent with the affected BackupSet.
 */
package com.ixdaria.backup;

import java.util.EventListener;

public interface StateListener
	extends EventListener
{
	public void onEvent(BackupSet backupSet);
}
