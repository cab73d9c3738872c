package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * Supplies the MSSvr08 variants of the RPC file classes to the base handler.
 */
public class Windows2008FileHandler extends com.ixdaria.obc.core.bset.file.BackupFileHandler
{
	public Windows2008FileHandler(BackupSetEvent pEvent, BackupSet backupSet, String newFileCache, EncryptionHandler encryptionHandler, CompressionHandler compressionHandler, com.ixdaria.obc.core.ResourceManager res, String logName)
	{
		super(pEvent, backupSet, newFileCache, encryptionHandler, compressionHandler, res, logName);
	}

	/**
	 * Returns the MSSvr08 specific NewFile class.
	 * @return NewFile Class
	 */
	public Class getNewFileClass()
	{
		// Loaded on first use and cached in a static field shared by all instances; the other
		// getters do the same.
		if (newFileClass == null)
		{
			newFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.NewFile$MSSvr08");
		}

		return newFileClass;
	}

	/**
	 * Returns the MSSvr08 specific UpdatedFile class.
	 * @return UpdatedFile Class
	 */
	public Class getUpdatedFileClass()
	{
		if (updatedFileClass == null)
		{
			updatedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.UpdatedFile$MSSvr08");
		}

		return updatedFileClass;
	}

	/**
	 * Returns the MSSvr08 specific DeletedFile class.
	 * @return DeletedFile Class
	 */
	public Class getDeletedFileClass()
	{
		if (deletedFileClass == null)
		{
			deletedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.DeletedFile$MSSvr08");
		}

		return deletedFileClass;
	}

	/**
	 * Returns the MSSvr08 specific CopyFile class.
	 * @return CopyFile Class
	 */
	public Class getCopyFileClass()
	{
		if (copyFileClass == null)
		{
			copyFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.CopyFile$MSSvr08");
		}

		return copyFileClass;
	}

	/**
	 * Returns the MSSvr08 specific MovedFile class.
	 * @return MovedFile Class
	 */
	public Class getMovedFileClass()
	{
		if (movedFileClass == null)
		{
			movedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.MovedFile$MSSvr08");
		}

		return movedFileClass;
	}

	/**
	 * Returns the file type index of the given file; always -1.
	 * @return int
	 */
	protected int getFileTypeIndex(String fileName)
	{
		return -1;
	}

	/**
	 * A missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its cause,
	 * so the getters declare no checked exception.
	 */
	static Class loadClass(String className)
	{
		try
		{
			Class clazz = Class.forName(className);
			return clazz;
		}
		catch (ClassNotFoundException x)
		{
			NoClassDefFoundError error = new NoClassDefFoundError();
			throw (NoClassDefFoundError) error.initCause(x);
		}
	}

	static Class newFileClass = null, updatedFileClass = null, deletedFileClass = null, copyFileClass = null, movedFileClass = null;
}
