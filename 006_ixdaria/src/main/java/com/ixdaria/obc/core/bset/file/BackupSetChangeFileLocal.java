/*
 * Specializes BackupSetChangeFile for a source handled by LocalBackupBdb and a FileBackupJob
 * change tree, which the constructor passes on to the base class. shouldDeleteFile always returns
 * false here, so addToDelete hands every entry that is not skipped or excluded to the tree's move
 * list. The event source and verifyPermissions are only stored.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.obc.core.AppContext;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Local variant of {@link BackupSetChangeFile}.
 */
public class BackupSetChangeFileLocal extends BackupSetChangeFile 
{

	protected BackupSetEvent eventSource;
	private boolean localMode = false;
	protected boolean verifyPermissions = true;
	
	/**
	 * Constructor for BackupSetChangeFileLocal.
	 * 
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public BackupSetChangeFileLocal(AppContext appContext, BackupSet backupSet, LocalBackupBdb sourceHandler, BackupSetEvent backupSetEvent, boolean verifyPermissions, boolean updatePermissions, FileBackupJob changeTree ) throws IOException, ParserConfigurationException, SAXException
	{
		super(appContext, backupSet, sourceHandler, backupSetEvent, updatePermissions, changeTree);
		eventSource = backupSetEvent;
		this.verifyPermissions = verifyPermissions;
	}
	
	protected boolean shouldDeleteFile(BackupFile fiRemoteChild)
	{
		return false;
	}

	protected boolean isCheckingDeletes()
	{
		return true;
	}
	
	public String toString()
	{
		return "BackupSetChangeFileLocal";
	}
}
