package com.ixdaria.backup;

/**
 * Stops the MySQL dumps: like the other stop listeners of the set's events, start, end and error
 * all set the shared skip flag, so the databases not yet dumped are skipped. No event clears it.
 */
class MySqlLogListener extends LogEventAdapter
{
	/**
	 * The flag is static, so the owner is not kept.
	 */
	MySqlLogListener(MySqlDumpBackup owner)
	{
	}

	public final void onFileStart(ValueEvent evt)
	{
		MySqlDumpBackup.skipBackup = true;
	}

	public final void onFileEnd(ValueEvent evt)
	{
		MySqlDumpBackup.skipBackup = true;
	}

	public final void onFileError(ValueEvent evt)
	{
		MySqlDumpBackup.skipBackup = true;
	}
}
