/*
 * RestoreFileSet subclass that only forwards its constructor arguments.
 */
package com.ixdaria.backup;

import java.io.File;

public class FileRestoreTask extends RestoreFileSet
{

	public FileRestoreTask(RestoreTask job, BackupInfo info, File dir, String tmpDir)
	{
		super(job, info, dir, tmpDir);
	}

}
