/*
 * Places the deleted-file log in the deleted-file directory, named "DeletedFile." plus the shared
 * name part and this record's file suffix.
 */
package com.ixdaria.obc;

public class DeletedFileRecord extends DeletedFileTask
{
	public DeletedFileRecord( String baseName, String siteKeyString, String keyHashString, String backupSetType, int keyLength, BackupContext context )
	{
		super( baseName, siteKeyString, keyHashString, backupSetType, keyLength, context );
	}

	public final String getLogName()
	{
		return context.getDirectories().getDeletedFileDir() + "DeletedFile." + LogConstants.NAME_PART + getFileSuffix();
	}
}
