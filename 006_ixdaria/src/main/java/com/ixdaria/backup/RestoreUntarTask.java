package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/*
 * A restore file set whose data is untarred into its destination while
 * it is being received.
 */
public class RestoreUntarTask extends RestoreFileSet
implements RestoreSetConstants
{
	private OutputBuffer outStream;

	/**
	 * constructor.
	 * 
	 * @param	job					the restore task associated with this restore file set
	 * @param	backupInfo			the backup entry of this restore file set
	 * @param	restoreDir	the directory provided by user to put output file
	 * @param	filter			the filter passed on to the restore file set
	 */
	public RestoreUntarTask(RestoreTask job, BackupInfo backupInfo, File restoreDir, String filter)
	{
		super(job, backupInfo, restoreDir, filter);
	}// end of RestoreUntarTask(RestoreTask, BackupInfo, File, String)

	/**
	 * Return the output stream to write untar data to.
	 */
	public OutputStream openOutputStream() throws IOException
	{
		// The buffer must exist before createDirectories, because the untar worker reads from it.
		// Each call makes a new buffer and starts a new worker.
		outStream = new OutputBuffer(65536, 2);
		createDirectories();
		return outStream;
	}// end of openOutputStream()

	/**
	 * Start untarring the buffered data into the destination of restoreFile.
	 */
	public void createDirectories() throws IOException
	{
		File outDir = SysStateSupport.getUntarDestination(restoreFile);
		// With no destination, this throws before any worker thread starts.
		if (outDir == null) {
			String errorMsg = restoreJob.res.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION") + "\n" + getSetDisplayName();
			throw new IOException(errorMsg);
		}// end if

		UntarOnTheFly worker =
			new UntarOnTheFly(outStream, 65536, outDir, null, restoreJob.listener);

		// The worker runs on its own thread, so data written to the returned stream is untarred as
		// it arrives.
		worker.newWorkerThread().start();
	}// end of createDirectories()

}// end of RestoreUntarTask{}
