/*
 * Creates a backup set task whose type defaults to "FILE" and whose file model defaults to "F",
 * then enables seed loading from the given source once the superclass is built. The two shorter
 * constructors only fill in those defaults and delegate to the full one.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;

public class FileBackupSet extends BackupSetTask
{
	public FileBackupSet( BackupContext context, String jobName,
	                               String backupSetName, String source,
	                               BackupSetEvent event )
	{
		this( context, jobName, backupSetName, "FILE", source, event, "F" );
	}

	public FileBackupSet( BackupContext context, String jobName,
	                               String backupSetName, String source,
	                               BackupSetEvent event, String fileModel )
	{
		this( context, jobName, backupSetName, "FILE", source, event, fileModel );
	}
	
    public FileBackupSet( BackupContext context, String jobName,
                              String backupSetName, String type,
                              String source, BackupSetEvent event,
                              String fileModel )
    {
        super( context, jobName, backupSetName, type, event, fileModel );
        enableSeedLoad( source );
    } 
}
