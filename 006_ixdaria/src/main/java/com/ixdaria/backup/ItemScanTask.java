/*
 * Subclass of SearchFileListJob that adds no behaviour of its own: the constructor forwards its
 * arguments without fileset and passes an empty string in the sixth position. restoreFiles only
 * delegates to the superclass and declares the same checked exceptions.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.vmware.VMwareLoadNativeLibraryException;
import com.ixdaria.obc.core.AppContext;

import java.util.Collection;

public class ItemScanTask extends SearchFileListJob 
{
	public ItemScanTask(
		AppContext cfg,
	    FileSetSource fileSetSource,
		String backupSet,
		String fileset,
		String backupDest,
		ExecutionContext execContext,
		ProgressListener listener)
	{
		super(cfg, fileSetSource, backupSet, backupDest, execContext, "", listener);
	}

	protected void restoreFiles(
	    FileSetTreeDownloader downloader,
		String jobName,
		Collection files) 
	throws 
		MSExMessageExpt, 
		MSVMExpt, 
		VMwareLoadNativeLibraryException, 
		BackupSetException2,
		HypervisorException
	{
		super.restoreFiles(downloader, jobName, files);
	}
}
