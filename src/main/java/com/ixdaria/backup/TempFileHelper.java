package com.ixdaria.backup;

import com.ixdaria.encryptedio.FileRestoreTask2;
import com.ixdaria.encryptedio.RestoreException;

import java.io.File;
import java.io.IOException;

/**
 * Restores one entry of a restore's queue to its output file: a directory is made at its begin
 * entry, a file is restored by the engine's file restore task (FileRestoreTask2). The permission
 * sets of the entry's parent and of the entry itself (a selected directory) are those the job
 * keeps while permissions are restored.
 */
public class TempFileHelper
{
	protected final RestoreContext context;
	protected final BackupFileEntry2 file;
	protected final File destination;
	protected final String srcPath;
	protected final IndexedSet parentFileSet;
	protected final IndexedSet selfFileSet;
	protected String previousPath;

	public TempFileHelper(RestoreContext context, BackupFileEntry2 file, File destination, String srcPath)
	{
		this(context, file, destination, srcPath, null, null);
	}

	public TempFileHelper(RestoreContext context, BackupFileEntry2 file, File destination, String srcPath,
		IndexedSet parentFileSet, IndexedSet selfFileSet)
	{
		this.context = context;
		this.file = file;
		this.destination = destination;
		this.srcPath = srcPath;
		this.parentFileSet = parentFileSet;
		this.selfFileSet = selfFileSet;
	}

	/**
	 * The path the file at path is restored to: under dir (in the system's own folder when a
	 * system id is given), or where it was backed up from when dir is "".
	 */
	public static String getOutputPath(String path, String systemId, String dir)
	{
		String toDir = ("".equals(dir) || systemId == null || "".equals(systemId)
			? dir : new File(dir, systemId).getPath());
		return FileRestoreTask2.resolveRestorePath(path, "", toDir);
	}

	public static File getOutputFile(String path, String systemId, String dir)
	{
		return new File(getOutputPath(path, systemId, dir));
	}

	/**
	 * An error of one entry that does not stop the restore by itself: I/O and interruptions go
	 * on to the job, anything else as an I/O error of the entry.
	 */
	public static void handleException(Exception ex) throws IOException, InterruptedException
	{
		if (ex instanceof IOException)
			throw (IOException)ex;
		if (ex instanceof InterruptedException)
			throw (InterruptedException)ex;
		if (ex instanceof RuntimeException)
			throw (RuntimeException)ex;
		throw new IOException(ex.getMessage(), ex);
	}

	public void setPreviousPath(String previousPath)
	{
		this.previousPath = previousPath;
	}

	public void restore() throws IOException, InterruptedException, RestoreAbortException
	{
		if (context.quit)
			throw new RestoreAbortException(context.resources.getMessage("USER_INTERRUPTED"));
		if (file.isDirectory())
		{
			if (file.isBegin() && !destination.isDirectory() && !destination.mkdirs())
				throw new IOException("[TempFileHelper.restore] Unable to create directory \"" + destination + "\"");
			return;
		}
		context.downloadTracker.begin();
		try
		{
			new FileRestoreTask2(context.getEngine(), file.getEntry(), destination, context.getJobName()).restore();
		}
		catch (RestoreException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		finally
		{
			context.downloadTracker.end();
		}
	}

	public void finish()
	{
		context.events.log(file.getPath(), destination.getPath(), -1);
	}

	/**
	 * Ends the engine's file restore tasks of the job once they are done; they remove their own
	 * temporary files.
	 */
	public void cleanupTempFiles() throws IOException
	{
		context.closeEngine();
	}
}
