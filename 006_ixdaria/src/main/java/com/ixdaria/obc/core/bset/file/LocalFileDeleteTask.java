/*
 * Deletes an item from the local copy rather than the backup request. run() picks a message and
 * label by item kind and logs them locally, then fires a local copy event. It then applies
 * UpdatePermissionTask with an empty file list, reports fixed local progress and finally fires the
 * delete-local event. It never touches statsUpdater, and any failure goes out as backup, error and
 * local error events.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.LogLocalCopyEvent;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.backup.BackupFileList;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.backup.BackupFileLocal;

public class LocalFileDeleteTask extends FileDeleteTask
{
	public LocalFileDeleteTask(FileRequestGenerator generator, BackupFileLocal backupFile, BackupOptions2 backupOptions, FileStreamSource streamSource, MAPIExMessageBackupManager mapiBm) throws FileBackupException
	{
		super(generator, backupFile, backupOptions, streamSource, mapiBm);
	}

	public void run()
	{
		if (stopped)
		{
			return;
		}

		try
		{
			String logMsg = res.getMessage("DELETE");
			String message2 = null;
			// Despite its name, relPath holds the type flag, "T" for a directory and "F"
			// otherwise, and it is passed as the third argument of UpdatePermissionTask.apply.
			String relPath = backupSet.isDirectory() ? "T" : "F";
			String type = "";

			String path = backupSet.getPath();
			if (-1 != backupSet.getLinkType() && backupSet.isLink())
			{
				message2 = res.getMessage("BS_EXTRA_LOCAL_DELETE_LINK_FILE_PROCESS");
				String linkTypeStr = getMessageKey(backupSet.getLinkType());
				message2 = res.getMessage("BS_GENERAL_MSG", message2, res.getMessage("BLACKET", linkTypeStr));

				type = res.getMessage("BS_GENERAL_MSG", logMsg, res.getMessage("LINK"));
			}
			else if (backupSet.isDirectory())
			{
				message2 = res.getMessage("BS_EXTRA_LOCAL_PROCESS_DELETE_DIR");
				if ("Microsoft Exchange Mail (MAPI)".equals(context.getType()))
				{
					// A MAPI directory uses the one-argument display path, while the mail branch
					// below also passes the item name.
					path = MAPINodes.getDisplayPath(path);
				}

				type = res.getMessage("BS_GENERAL_MSG", logMsg, res.getMessage("DIRECTORY"));
			}
			else if ("Microsoft Exchange Mail (MAPI)".equals(context.getType()))
			{
				message2 = res.getMessage("BS_DELETED_MAIL_PROCESS");
				path = MAPINodes.getDisplayPath(path, backupSet.getName());
				type = res.getMessage("BS_GENERAL_MSG", logMsg, res.getMessage("MAIL"));
			}
			else
			{
				message2 = res.getMessage("BS_EXTRA_LOCAL_DELETED_FILE_PROCESS");
				type = res.getMessage("BS_GENERAL_MSG", logMsg, res.getMessage("FILE"));
			}

			logLocalMessage(message2);

			// Percent is -1 here, where FileDeleteTask passes 100.
			LogLocalCopyEvent logLocalCopyUploadEvent = new LogLocalCopyEvent("del", res.getMessage("BLACKET", type), path, "", -1);
			eventManager.fireLogLocalCopyInfoEvent(logLocalCopyUploadEvent);

			UpdatePermissionTask.apply(storageId, backupSet.getPath(), relPath, new BackupFileList(), false, true);

			ProgressEvent progressLocalEvent = new ProgressEvent();
			progressLocalEvent.localSize = 8 * 192;
			eventManager.fireSetLocalProcessEvent(progressLocalEvent);

			// The event fires last, so it is reached only if the permission and progress steps did
			// not throw.
			eventManager.fireDeleteLocalEvent(backupSet);
		}
		catch (Throwable t)
		{
			// The error text carries no item path, and the same text goes to all three event
			// channels.
			String errMsg = BackupFileException.stackTraceText(t);
			com.ixdaria.afc.event.LogBackupEvent logBackupEvent = new com.ixdaria.afc.event.LogBackupEvent();
			logBackupEvent.message = errMsg;
			logBackupEvent.detail = "";
			logBackupEvent.percent = -1;
			eventManager.fireLogBackupEvent(logBackupEvent);

			com.ixdaria.afc.event.LogErrorEvent logUploadEvent = new com.ixdaria.afc.event.LogErrorEvent("del", errMsg);
			eventManager.fireLogErrorEvent(logUploadEvent);

			eventManager.fireLogLocalErrorEvent(errMsg);
		}
	}

}
