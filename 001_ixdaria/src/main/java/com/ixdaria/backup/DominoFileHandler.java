/*
 * Extends FileHandler for Domino backup sets, passing the job, backup set, file context, event,
 * version-format flags, handler info and description to the superclass constructor, and declares a
 * fileName field.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

public class DominoFileHandler extends com.ixdaria.obc.core.bset.file.FileHandler
{
	private String fileName;

	public DominoFileHandler(com.ixdaria.obc.core.JobContext jobContext, BackupSetInfo backupSetInfo, com.ixdaria.obc.core.bset.file.FileContext fileContext, BackupSetEvent backupSetEvent, String description, boolean isVerInBidFormat, boolean isVerInQFAFormat, com.ixdaria.obc.core.bset.file.HandlerInfo handlerInfo)
	{
		super(jobContext, backupSetInfo, fileContext, backupSetEvent, isVerInQFAFormat, isVerInBidFormat, handlerInfo, description);
		this.fileName = fileName;
	}
}
