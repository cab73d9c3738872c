/*
 * Tells the file backup framework which Notes-specific classes to use for new, updated, deleted,
 * copied and moved file records and for header updates, and marks files that are Notes databases.
 * Each class getter loads its class by name on first call and caches it in a static field shared
 * by all resolver instances. getFileType returns 256 for box, nsf or ntf extensions and -1
 * otherwise.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.bset.file.FileTypeResolver;

public class NotesFileTypeResolver extends FileTypeResolver
{

	/**
	 * Lazily filled caches with no synchronization, so concurrent first calls may each run
	 * loadClass.
	 */
	static Class newFileClass;
	static Class updatedFileClass;
	static Class deletedFileClass;
	static Class copyFileClass;
	static Class movedFileClass;
	static Class updateHeaderClass;

	public NotesFileTypeResolver(BackupSetEvent event, BackupSetInfo backupSet, String remotePath, MessageBundle msgs, JobContext clientSide_jobObj,
			String uniqueID)
	{

		super(event, backupSet, remotePath, msgs, clientSide_jobObj, uniqueID);
	}

	public Class getNewFileClass()
	{
		if (newFileClass == null)
		{
			newFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.NewFile$Notes");
		}
		return newFileClass;
	}

	public Class getUpdatedFileClass()
	{
		if (updatedFileClass == null)
		{
			updatedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.UpdatedFile$Notes");
		}
		return updatedFileClass;
	}

	public Class getDeletedFileClass()
	{
		if (deletedFileClass == null)
		{
			deletedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.DeletedFile$Notes");
		}
		return deletedFileClass;
	}

	public Class getCopyFileClass()
	{
		if (copyFileClass == null)
		{
			copyFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.CopyFile$Notes");
		}
		return copyFileClass;
	}

	public Class getMovedFileClass()
	{
		if (movedFileClass == null)
		{
			movedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.MovedFile$Notes");
		}
		return movedFileClass;
	}

	public Class getUpdateHeaderClass()
	{
		if (updateHeaderClass == null)
		{
			updateHeaderClass = loadClass("com.ixdaria.obc.core.bset.rpc.UpdateHeader$Notes");
		}
		return updateHeaderClass;
	}

	protected int getFileType(String filePath)
	{
		// Matching ignores case because hasNotesExtension lowercases the extension before the
		// lookup.
		int type = NotesBackupTask.hasNotesExtension(getFileExtension(filePath)) ? 256 : -1;
		return type;
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			// A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException
			// as its cause; the getters do not catch it, so their cache field stays null.
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
		}
	}
}
