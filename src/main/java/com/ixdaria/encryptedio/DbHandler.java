package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.vmbackup.MySqlDumpBackup;
import com.ixdaria.vmbackup.QuotaItem;

/**
 * The MySQL dump of a backup set as the backup jobs and the database explorer call it: the host
 * they name, and the port, the mysqldump folder (BIN_DIR) and the selected databases of the set's
 * settings. Each selected database is dumped into workingDir/MySQL/<database>.sql.
 */
public class DbHandler extends MySqlDumpBackup
{
	public DbHandler(String host, String user, String password, String workingDir, long timestamp,
					 BackupSet backupSet, BackupSetEvent event)
	{
		super(backupSet.getDbPort(), user, password, workingDir, timestamp, new QuotaItem(backupSet.getElement()), event);
		this.host = host;
	}

	/** Dumps the selected databases for the backup job that starts at rollForwardTime. */
	public void start(long rollForwardTime)
	{
		backup();
	}
}
