package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtilHelper;
import com.ixdaria.vmbackup.MySqlDumpBackup;
import com.ixdaria.vmbackup.QuotaItem;

import java.io.File;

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

	/**
	 * Before the upload: rolls the spooled folder forward to the job's time (the dumps themselves
	 * were made by the spool step, DbBackupJob).
	 */
	public void start(long rollForwardTime)
	{
		new FileUtilHelper().deleteAt(new File(workingDir), rollForwardTime, true);
	}
}
