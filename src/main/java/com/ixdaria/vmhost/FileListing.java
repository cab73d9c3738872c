package com.ixdaria.vmhost;

import java.io.IOException;
import java.util.List;

import com.ixdaria.encryptedio.BackupException;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.RestoreListCmd;
import com.ixdaria.encryptedio.RestoreListException;
import com.ixdaria.obc.core.BackupContext;

/**
 * Lists one page of the backed-up files of a folder through the server's file list, for the
 * selection collectors of this package.
 */
public class FileListing
{
	/**
	 * Appends the entries of {@code folder} in job {@code jobName} of the set to {@code list} and
	 * returns the server's item count. Listing failures come back as OperationException.
	 */
	public static int listFiles(BackupContext context, List list, String folder, String backupSetId, String jobName,
		int page, int rowsPerPage, String subFolder, DecryptOptions options, String viewType)
		throws OperationException, IOException
	{
		try
		{
			return RestoreListCmd.listBackupFilesPage(context, list, folder, backupSetId, jobName,
				page, rowsPerPage, subFolder, options, viewType);
		}
		catch (BackupException e)
		{
			throw new OperationException(e.getMessage());
		}
		catch (RestoreListException e)
		{
			throw new OperationException(e.getMessage());
		}
	}
}
