/*
 * Supplies the Domino variants of the RPC file classes. Each is loaded by name with Class.forName
 * the first time its getter runs and cached in a static field shared by all instances. Files with
 * a database extension get file type 256.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

public class DominoFileClassProvider extends com.ixdaria.obc.core.bset.file.FileClassProvider
{
	// Loaded lazily on first use
	static Class newFileClass = null;
	static Class updatedFileClass = null;
	static Class deletedFileClass = null;
	static Class copyFileClass = null;
	static Class movedFileClass = null;
	static Class updateHeaderClass = null;

	public DominoFileClassProvider(BackupSetEvent backupSetEvent, BackupSetInfo backupSetInfo, String remoteId, BackupSettings settings, com.ixdaria.obc.core.JobContext jobContext, String description) {
		super(backupSetEvent, backupSetInfo, remoteId, settings, jobContext, description);
	}

	/**
	 * Because the field stays null when loadClass throws, the next call tries the load again.
	 */
	public Class getNewFileClass()
	{
		if(newFileClass == null)
		{
			newFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.NewFile$Domino");
		}
		return newFileClass;
	}
	public Class getUpdatedFileClass()
	{
		if(updatedFileClass == null)
		{
			updatedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.UpdatedFile$Domino");
		}
		return updatedFileClass;
	}
	public Class getDeletedFileClass()
	{
		if(deletedFileClass == null)
		{
			deletedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.DeletedFile$Domino");
		}
		return deletedFileClass;
	}
	public Class getCopyFileClass()
	{
		if(copyFileClass == null)
		{
			copyFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.CopyFile$Domino");
		}
		return copyFileClass;
	}
	public Class getMovedFileClass()
	{
		if(movedFileClass == null)
		{
			movedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.MovedFile$Domino");
		}
		return movedFileClass;
	}	public Class getUpdateHeaderClass()
	{
		if(updateHeaderClass == null)
		{
			updateHeaderClass = loadClass("com.ixdaria.obc.core.bset.rpc.UpdateHeader$Domino");
		}
		return updateHeaderClass;
	}
	/**
	 * Returns 256 for a box, nsf or ntf extension in any case, and -1 for every other file. The
	 * extension comes from the inherited getFileExtension.
	 */
	protected int getFileType(String file)
	{
    	if(com.ixdaria.backup.DominoBackupManager.isDominoExtension(getFileExtension(file)))
    	{
    		return 256;
    	}
    	return -1;
	}

	/**
	 * A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException as its
	 * cause, so callers need no checked-exception handling and the failure surfaces as an Error.
	 */
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
