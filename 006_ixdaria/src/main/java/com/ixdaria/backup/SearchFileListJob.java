/*
 * Restore command that switches by destination. When the job's target folder path is empty, it
 * restores through the VMware restore task using the job's configuration; otherwise it does the
 * superclass's file restore.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.vmware.VMwareLoadNativeLibraryException;
import com.ixdaria.obc.core.AppContext;

import java.util.Collection;

public class SearchFileListJob extends RestoreFilesCmd
{
	public SearchFileListJob(AppContext ac, BackupSetConfig cfg, String key, String jobId, ExecutionContext cache, ProgressListener listener2)
	{
		this(ac, cfg, key, jobId, cache, "", listener2);
	}
	
	public SearchFileListJob(AppContext ac, BackupSetConfig cfg, String key, String jobId, ExecutionContext cache,
                             String targetDirectory, ProgressListener listener2)
	{
		super(ac, cfg, key, jobId, cache, listener2);
	}

	// with no target folder, restore through the VMware restore task
    protected void restoreFiles(FileSetTreeDownloader downloader, String sourceDirectory, Collection files) throws MSExMessageExpt, MSVMExpt, VMwareLoadNativeLibraryException, BackupSetException2, HypervisorException
	{
		if ("".equals(job.targetFolder.getPath()))
		{
			// This path ignores sourceDirectory and files, and builds the task with its last three
			// arguments null.
			VmwareRestoreTask cmd = new VmwareRestoreTask(job, null, null, null);
			cmd.restoreVm(downloader, job.config);
		}
		else
		{
			super.restoreFiles(downloader, sourceDirectory, files);
		}
	}
}
