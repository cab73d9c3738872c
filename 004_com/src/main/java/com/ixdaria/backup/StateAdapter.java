/*
 * Marks the backup job host as changed when a file starts, ends, is skipped or fails; the event's
 * contents are never read.
 */
package com.ixdaria.backup;

class StateAdapter extends LogEventAdapter
{
	private final BackupJobHost host;
	
	StateAdapter(BackupJobHost backupjobhost)
	{
		host = backupjobhost;
	}
	
	public final void onFileStart(ValueEvent valueevent)
	{
		BackupJobHost.setChanged(host, true);
	}

	public final void onFileEnd(ValueEvent valueevent)
	{
		BackupJobHost.setChanged(host, true);
	}
	
	public final void onFileSkipped(ValueEvent valueevent)
	{
		BackupJobHost.setChanged(host, true);
	}
	
	public final void onFileError(ValueEvent valueevent)
	{
		BackupJobHost.setChanged(host, true);
	}
}
