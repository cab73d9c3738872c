/*
 * Specializes the remote file backup-set change job. It passes false for the base constructor's
 * fifth argument, hands the handler on as configuration, and answers true to the delete-check
 * hook.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FileBackupJob extends BackupSetChangeFile
{

	private String label;

	public FileBackupJob(AppContext appContext, BackupSet bset, RemoteBdb remoteBdb, BackupSetEvent jobEvents, String driverLabel,
			FileBackupSetHandler driverConfig)
		throws IOException, ParserConfigurationException, SAXException
	{
		// jobEvents and driverConfig go straight through, while the boolean argument is fixed at
		// false and driverLabel is only kept locally.
		super(appContext, bset, remoteBdb, jobEvents, false, driverConfig);
		
		label = driverLabel;
	}
	
	protected boolean isCheckingDeletes()
	{
		return true;
	}
}
