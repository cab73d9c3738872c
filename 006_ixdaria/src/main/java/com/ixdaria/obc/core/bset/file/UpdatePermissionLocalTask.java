/*
 * Logs a permission update to the local copy of one backup entry, then applies it. run builds a
 * localized message, using resource wording when AppConfig.resourceMode is set, and fires the
 * update-permission and log events. It then calls UpdatePermissionTask.updatePermission with the
 * entry's path, owner, permission and attributes, and finally advances the local progress bar.
 * backupSet, res, eventHandler and storageId come from the superclass chain.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.LocalCopyEvent;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.backup.PermissionContext;
import com.ixdaria.backup.oX;

public class UpdatePermissionLocalTask extends UpdatePermissionTask
{
	public UpdatePermissionLocalTask(FileRequestGenerator generator, oX source, BackupOptions2 backupSet, FileStreamSource listener, MAPIExMessageBackupManager eMailManager) throws FileBackupException
	{
		super(generator, source, backupSet, listener, eMailManager);
	} // UpdatePermissionLocalTask(FileRequestGenerator, oX, BackupOptions2, FileStreamSource, MAPIExMessageBackupManager)

	public void run()
	{
        try
        {
            String dest = backupSet.getPath();

            String msg = res.getMessage(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_EXTRA_LOCAL_UPDATED_PERMISSION_PROCESS")));
			String updatedOpr = res.getMessage("UPDATE");
			String updatedPermStr;
			if (AppConfig.resourceMode)
			{
				msg = res.getMessage(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_EXTRA_LOCAL_UPDATED_RESOURCE_PROCESS")));
				updatedPermStr = res.getMessage("BS_GENERAL_MSG", updatedOpr, res.getMessage("RESOURCE"));
			}
			else
			{
				updatedPermStr = res.getMessage("BS_GENERAL_MSG", updatedOpr, res.getMessage("PERMISSION"));
			}
            format(msg);

            LocalCopyEvent upl = new LocalCopyEvent("upd", res.getMessage("BLACKET", updatedPermStr), dest, "", 100);

            // Both events fire before the permission is applied, so they are logged even if
            // updatePermission then throws.
            eventHandler.fireUpdatePermissionLocalEvent(backupSet);
            eventHandler.fireLogLocalCopyInfoEvent(upl);

			UpdatePermissionTask.updatePermission(backupSet.getPath(), storageId, backupSet.getOwner(), backupSet.getPermission(), backupSet.getAttributes(), new PermissionContext()); // update permission

			ProgressEvent progress = new ProgressEvent();
			progress.localSize = 0x600;
			eventHandler.fireSetLocalProcessEvent(progress); // update process bar for extra local process

        }
        catch(Throwable e)
        {
            // Any Throwable is logged with its stack trace and not rethrown, so a failure skips
            // the progress event.
            String s = BackupFileException.stackTraceText(e);
            eventHandler.fireLogErrorEvent("[UpdatePermissionTask.Local.run] Unknownn IOException. Error=" + s);
        }
	}
} // UpdatePermissionLocalTask
