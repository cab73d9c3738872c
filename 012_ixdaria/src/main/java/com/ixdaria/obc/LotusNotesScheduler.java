/*
 * Concrete scheduler that supplies the two task names the base scheduler passes to its spooling
 * and uploading child processes.
 */
package com.ixdaria.obc;

public class LotusNotesScheduler extends LotusScheduler
{
	/**
	 * trim() drops the leading space, so the stored name has none.
	 */
	private static final String SPOOL_TASK = " SpoolLotusNotesData".trim();

	private static final String UPLOAD_TASK = " UploadLotusNotesData".trim();

	public LotusNotesScheduler(BackupFolder bkf, Options options, BackupSetEventSource2 lem)
	{
		super(bkf, options, lem);
	}

	public final String getSpoolTask() { return SPOOL_TASK; }

	public final String getUploadTask() { return UPLOAD_TASK; }
}
