/*
 * Queued task that records the deletion of one backup item (link, directory, file or mail) in the
 * running backup request. run() puts log and progress events in an EventBatch, adds a
 * FileTransaction to backupRequest, fires the log events, then calls finish() and updates
 * statsUpdater. covers() reports whether this task deletes a directory whose path is a prefix of
 * another queued delete or backup task's path.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.LogUploadEvent;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.EventBatch;
import com.ixdaria.backup.FileTransaction;
import com.ixdaria.backup.LogMessage;

public class FileDeleteTask extends BackupRequestTask
{
	public FileDeleteTask(FileRequestGenerator generator, BackupFileLocal backupFile, BackupOptions2 backupOptions) throws FileBackupException
	{
		this(generator, backupFile, backupOptions, null, null);
	}

	public FileDeleteTask(FileRequestGenerator generator, BackupFileLocal backupFile, BackupOptions2 backupOptions, FileStreamSource streamSource, MAPIExMessageBackupManager mapiBm) throws FileBackupException
	{
		// generator must be non-null, because its config is read and passed through resolveConfig
		// before the superclass constructor runs.
		super(generator, backupFile, resolveConfig(generator, generator.getConfig()), backupOptions, streamSource, mapiBm);
	}

    /**
     * Returns true if this task deletes a directory whose path is a prefix of the path handled by the given task.
     */
    public boolean covers(QueuedTask other)
    {
        if (other instanceof FileDeleteTask)
        {
            FileDeleteTask task = (FileDeleteTask) other;
            String childPathPref = backupSet.getPath();
            String abstractFilePathPref = task.backupSet.getPath();
            // This is a plain string prefix test, applied only when this item is a directory:
            // deleting "/data" covers "/data/a.txt". A file deletion never covers anything.
            if (backupSet.isDirectory() && abstractFilePathPref.startsWith(childPathPref))
            {
                return true;
            }
            return false;
        }
        else if (other instanceof FileBackupTask)
        {
            FileBackupTask fileTask = (FileBackupTask) other;
            String childPathPref = backupSet.getPath();
            String abstractFilePathPref = ((FileBackupTask) other).getBackupFile().getFullPath();
            if (backupSet.isDirectory() && abstractFilePathPref.startsWith(childPathPref))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    public void run()
	{
		// A stopped task fires no events, queues no transaction and leaves the stats untouched.
		if (stopped)
		{
			return;
		}

		long estimatedTime = totalTime - backupRequest.getUsedTime();
		String relPath = backupSet.getPath();
		String type = backupSet.isDirectory() ? "T" : "F";
		String permissions = backupSet.getPermission();

		eventManager.fireSetCurrentFilenameEvent(relPath);
		EventBatch uploadId = new EventBatch();

		String logMsg = res.getMessage("DELETE");
		String path = getLogPath(backupSet);
		try
		{
			String msg;
			LogUploadEvent logUploadEvent;
			// The branch order matters: a link is logged as a link even if it is also a directory.
			// A link type of -1 falls through to the directory or file branch.
			if (-1 != backupSet.getLinkType() && backupSet.isLink())
			{
				String linkTypeStr = getMessageKey(backupSet.getLinkType());
				String details = res.getMessage("BS_GENERAL_MSG", res.getMessage(getMessageKey(stateCancelled)), res.getMessage("BLACKET", linkTypeStr));
				msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", details);
				msg = res.getMessage("BS_GENERAL_MSG", msg, path);
				uploadId.add(new LogMessage("info", msg, "del", false));

				String typeMsg = res.getMessage("BS_GENERAL_MSG", logMsg, res.getMessage("LINK"));
				logUploadEvent = new LogUploadEvent("del", res.getMessage("BLACKET", typeMsg), path, "", 100);
				uploadId.add(logUploadEvent);
			}
			else if (backupSet.isDirectory())
			{
				msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_DELETED_DIRECTORY_PROCESS"));
				msg = res.getMessage("BS_GENERAL_MSG", msg, path);
				uploadId.add(new LogMessage("info", msg, "del", false));

				String typeMsg = res.getMessage("BS_GENERAL_MSG", logMsg, res.getMessage("DIRECTORY"));
				// The directory upload event carries relPath, the raw backupSet path, where the
				// other branches use the log path.
				logUploadEvent = new LogUploadEvent("del", res.getMessage("BLACKET", typeMsg), relPath, "", 100);
				uploadId.add(logUploadEvent);
			}
			else
			{
				msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage(getMessageKey(stateRetrying)));
				msg = res.getMessage("BS_GENERAL_MSG", msg, path);
				uploadId.add(new LogMessage("info", msg, "del", false));

				String typeMsg;
				if ("Microsoft Exchange Mail (MAPI)".equals(context.getType()))
				{
					typeMsg = res.getMessage("BS_GENERAL_MSG", logMsg, res.getMessage("MAIL"));
					// For MAPI sets the displayed path is rebuilt from the log path and the item
					// name.
					path = MAPINodes.getDisplayPath(path, backupSet.getName());
				}
				else
				{
					typeMsg = res.getMessage("BS_GENERAL_MSG", logMsg, res.getMessage("FILE"));
				}

				logUploadEvent = new LogUploadEvent("del", res.getMessage("BLACKET", typeMsg), path, "", 100);
				uploadId.add(logUploadEvent);
			}

			// A non-numeric item id throws here, before any transaction is queued, and ends in the
			// generic catch below.
			long itemId = Long.parseLong(backupSet.getId());
			// The transaction takes the stats counters as they stand before statsUpdater.update
			// runs at the end.
			FileTransaction transaction = new FileTransaction(relPath, storageId, itemId, "400", type, permissions, statsUpdater.getCount(), statsUpdater.getSize(), statsUpdater.getTimestamp(false), statsUpdater.getVersion());
			ProgressEvent progressEventLg = new ProgressEvent();
			progressEventLg.size = 8 * 192;
			// Only non-directory items add to the file count. Every item adds the same fixed size.
			if (!backupSet.isDirectory())
			{
				progressEventLg.fileCount = 1;
			}
			uploadId.add(progressEventLg);
			backupRequest.addTransaction(transaction);

			eventManager.fireLogInfoEvent(msg);
			eventManager.fireLogUploadEvent(logUploadEvent);

			// If finish() throws, the transaction is already queued, but the catch below records
			// the item as failed.
			finish();
			statsUpdater.update(backupSet);
		}
		catch (FileInterruptedException ex)
		{
			// An interrupted task exits quietly, with no stats update and no error log.
			return;
		}
		catch (Throwable t)
		{
			// Any other failure marks the item unsuccessful in the stats and logs its path with
			// the stackTraceText output.
			statsUpdater.update(backupSet, false);
			String errMsg = BackupFileException.stackTraceText(t);
			errMsg = res.getMessage(getMessageKey(stateRetrying + 1), relPath, errMsg);
			eventManager.fireLogErrorEvent(errMsg);
		}
	}

}
