/*
 * Records a permission change, or a resource change in resource mode, for a local destination
 * without sending a block request. The progress label is built, the local events fire, and then
 * the upload handler stores the new permission, extended type and type under the current job. The
 * task then reports a fixed local size and marks the file done. run does not check the stopped
 * flag. Any Throwable is logged as an error event, and no failure status is set.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.FileProgressEvent;
import com.ixdaria.afc.event.ProcessEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupFileList2;
import com.ixdaria.encryptedio.BackupFile;

public class UpdatePermissionLocalTask
	extends UpdatePermissionTask
{

	public UpdatePermissionLocalTask(RequestGenerator requestGenerator, BackupFile backupFile, BackupDestination backupDestination, VirtualMachineFile virtualMachineFile, MAPIExMessageBackupManager exMessageBackupManager)
		throws FileBackupExpt
	{
		super(requestGenerator, backupFile, backupDestination, virtualMachineFile, exMessageBackupManager);
	}

	public void run()
	{
		try
		{
			String displayPathSnapshotFlag = currentFile.getFullPath();
			String permissionUpdateProcess = resources.getMessage("BS_EXTRA_LOCAL_UPDATED_PERMISSION_PROCESS");
			permissionUpdateProcess = resources.getMessage(resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", permissionUpdateProcess));
			String fileNamePrefix = resources.getMessage("UPDATE");
			if (AppConfig.isResourceMode)
			{
				permissionUpdateProcess = resources.getMessage("BS_EXTRA_LOCAL_UPDATED_RESOURCE_PROCESS");
				permissionUpdateProcess = resources.getMessage(resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", permissionUpdateProcess));
				fileNamePrefix = resources.getMessage("BS_GENERAL_MSG", fileNamePrefix, resources.getMessage("RESOURCE"));
			}
			else
			{
				fileNamePrefix = resources.getMessage("BS_GENERAL_MSG", fileNamePrefix, resources.getMessage("PERMISSION"));
			}

			toDisplayString(permissionUpdateProcess);
			String upload = resources.getMessage("BLACKET", fileNamePrefix);
			FileProgressEvent ie = new FileProgressEvent("upd", upload, displayPathSnapshotFlag, "", 100);

			// The events fire before updateFilePermission, so they are shown even when that call
			// throws.
			backupEvents.fireUpdatePermissionLocalEvent(currentFile);
			backupEvents.fireLogLocalCopyInfoEvent(ie);

			uploadHandler.updateFilePermission(currentFile.getFullPath(), backupJobId, currentFile.getFilePermission(), currentFile.getExtType(), currentFile.getType(), new BackupFileList2());

			ProcessEvent ke = new ProcessEvent();
			// Each permission update counts a fixed 1536 bytes, the same figure
			// UpdatePermissionTask uses for its upload size.
			ke.localSize = 1536L;
			backupEvents.fireSetLocalProcessEvent(ke);
			// The file is marked done only when every step above succeeds, because the catch
			// leaves its status unset.
			statUpdater.markDone(currentFile);
		}
		catch (Throwable e)
		{
			String errorMessage = FileTaskException.getErrorDetail(e);
			String message = new StringBuffer().append("[UpdatePermissionTask.Local.run] Unknownn IOException. Error=").append(errorMessage).toString();
			backupEvents.fireLogErrorEvent(message);
		}
		finally
		{

		}
	}
}
