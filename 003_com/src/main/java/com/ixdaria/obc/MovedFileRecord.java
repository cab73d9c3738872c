/*
 * Places the moved-file log in the moved-file directory, named "MovedFile." plus the shared name
 * part and this record's file suffix.
 */
package com.ixdaria.obc;

public class MovedFileRecord extends MovedFileRecord2
{
	public MovedFileRecord( String destinationPath, String baseName, String extension, String siteKeyString, int keyLength, BackupContext context )
	{
		super( destinationPath, baseName, extension, siteKeyString, keyLength, context );
	}

	public final String getLogName()
	{
		return context.getDirectories().getMovedFileDir() + "MovedFile." + LogConstants.NAME_PART + getFileSuffix();
	}
}
