package com.ixdaria.vmhost;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Restores file from tar output. </p>
 */
public class TarRestoreStream extends RestoreFileTask implements StreamRestore
{
	/**
	 * <p>Thread running to read entries from Tar output into its destination.</p>
	 */
	private TarExtractor extractor;
	
	/**
	 * <p>Constructor of an expected instance.</p>
	 * @param pTask the instance of BackupSetTask.
	 * @param pSourceFile the file to restore.
	 * @param pTargetFile the target file.  
	 * @param pFileName the file name.
	 */
	public TarRestoreStream(BackupSetTask pTask, BackupFile2 pSourceFile, File pTargetFile, String pFileName)
	{
		super(pTask, pSourceFile, pTargetFile, pFileName);
	}
	
	/**
	 * <p>Stops the running {@linkplain #extractor}, if any.</p> 
	 */
	public void stopExtractor()
	{
		// extractor is null until openOutputStream has run, so stopping earlier does nothing.
		if(extractor != null)
		{
			extractor.stop();
		}
	}
	
	/**
	 * <p>Creates a {@linkplain PipeStream} to link decryption to file creation.</p>
	 * @return an instance of the output stream.
	 */
	public OutputStream openOutputStream()
	throws IOException
	{
		// Data written to the returned pipe is read by the extractor thread from the pipe's input
		// side.
		PipeStream lGZ = new PipeStream(65536, 2);

		// A null destination aborts before any thread starts; the display name is appended on a
		// new line.
		File lofLastBackupFileDir = TarDestination.resolve(targetFile);

		if (lofLastBackupFileDir == null)
		{
			String lsMsg = task.res.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION");
			lsMsg += "\n" + getDisplayName();

			throw new IOException(lsMsg);
		}
		
		extractor = new TarExtractor(lGZ.getInputStream(), lofLastBackupFileDir, null, task);
		
		// The extractor runs on its own thread so it consumes the pipe while the caller writes to
		// it.
		new Thread(extractor, "[TarExtractor]" + fileName).start();
	
		return lGZ;
	}
}
