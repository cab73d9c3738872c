/*
 * Record that names its file as the current log directory plus "MovedFile.", LogConstants.NAME_TAG
 * and getNameSuffix; all else is inherited from MovedFileRecord2.
 */
package com.ixdaria.obc;

public class MovedFileLog2 extends MovedFileRecord2
{
	public MovedFileLog2(String dataType, String dataId, String logDate, String rootPath, int runMode, BackupContext context)
	{
		super(dataType, dataId, logDate, rootPath, runMode, context);
	}

	public final String getFileName()
	{
		return context.getCurrent().getLogDir() + "MovedFile." + LogConstants.NAME_TAG + getNameSuffix();
	}
}
