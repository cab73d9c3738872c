/*
 * Stops an Oracle database copy on file start, end or error. Each handler marks the owner
 * cancelled and destroys the copy process, but only while the copy thread is alive.
 */
package com.ixdaria.backup;

class ProcessStopListener
	extends LogEventAdapter
{
	private final OracleDbBackupEngine owner;

	ProcessStopListener(OracleDbBackupEngine owner)
	{
		this.owner = owner;
	}

	public final void onFileStart(ValueEvent evt)
	{
		// The flag is set before the thread check, so the owner ends up cancelled even when the
		// copy has already finished.
		OracleDbBackupEngine.setCancelled(owner, true);

		if (OracleDbBackupEngine.getCopyThread(owner).isAlive())
		{
			OracleDbBackupEngine.getCopyProcess(owner).destroy();
		}
	}

	public final void onFileEnd(ValueEvent evt)
	{
		OracleDbBackupEngine.setCancelled(owner, true);

		if (OracleDbBackupEngine.getCopyThread(owner).isAlive())
		{
			OracleDbBackupEngine.getCopyProcess(owner).destroy();
		}
	}

	public final void onFileError(ValueEvent evt)
	{
		OracleDbBackupEngine.setCancelled(owner, true);

		if (OracleDbBackupEngine.getCopyThread(owner).isAlive())
		{
			OracleDbBackupEngine.getCopyProcess(owner).destroy();
		}
	}

}
