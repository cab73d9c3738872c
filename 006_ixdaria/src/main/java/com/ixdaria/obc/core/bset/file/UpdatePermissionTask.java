/*
 * Reports a permission change for one backup entry. run gathers the entry's owner, size, directory
 * flag, permission and modification time into a FileUpdateRecord. It bundles an info message, an
 * upload event and a one-file progress step into an EventBlock, fires the info and upload events,
 * adds the record to backupRequest and sends the block. Statistics are updated afterwards, and
 * nothing runs once stopped is set.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.event.UploadEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.backup.EventBlock;
import com.ixdaria.backup.FileUpdateRecord;
import com.ixdaria.backup.MessageEvent;
import com.ixdaria.backup.oX;

public class UpdatePermissionTask extends BackupRequestTask
{
	public UpdatePermissionTask(FileRequestGenerator generator, oX source, BackupOptions2 backupSet) throws FileBackupException
	{
		// Delegates with no stream listener and no e-mail manager.
		this(generator, source, backupSet, null, null);
	} // UpdatePermissionTask(FileRequestGenerator, oX, BackupOptions2)

	public UpdatePermissionTask(FileRequestGenerator generator, oX source, BackupOptions2 backupSet, FileStreamSource listener, MAPIExMessageBackupManager eMailManager) throws FileBackupException
	{
		// The request passed up is created by createRequestAlt from the generator and its request
		// mode.
		super(generator, source, createRequestAlt(generator, generator.getRequestMode()), backupSet, listener, eMailManager);
	} // UpdatePermissionTask(FileRequestGenerator, oX, BackupOptions2, FileStreamSource, MAPIExMessageBackupManager)

	public void run()
	{
		if (!stopped)
		{
			String dest = backupSet.getPath();
			try {
				long time = timestamp - backupRequest.getStartTime();
				String iId = backupSet.getOwner();
				// Size and last-modified arrive as strings; a non-numeric value throws
				// NumberFormatException, which the Throwable branch turns into a failed result and
				// an error log.
				long size = Long.parseLong(backupSet.getSize());
				// The directory flag is encoded as T or F for the record.
				String md = backupSet.isDirectory()?"T":"F";
				String td = backupSet.getPermission();
				long te = Long.parseLong(backupSet.getLastModified());

				String msg = res.getMessage(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_UPDATED_PERMISSION_PROCESS")));
				String updatedOpr = res.getMessage("UPDATE");
				String updatedFileStr = describeFile(backupSet);
				String updatedPermStr;
				if (AppConfig.resourceMode)
				{
					msg = res.getMessage(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_UPDATED_RESOURCE_PROCESS")));
					updatedPermStr = res.getMessage("BS_GENERAL_MSG", updatedOpr, res.getMessage("RESOURCE"));
				}
				else
				{
					updatedPermStr = res.getMessage("BS_GENERAL_MSG", updatedOpr, res.getMessage("PERMISSION"));
				}
				msg = res.getMessage("BS_GENERAL_MSG", msg, updatedFileStr);
				EventBlock eventBlock = new EventBlock();
				eventBlock.addMessage(new MessageEvent("info", msg, "upd", false));

				UploadEvent upl = new UploadEvent("upd", res.getMessage("BLACKET", updatedPermStr), dest, "", 100);
				eventBlock.addUpload(upl);

				FileUpdateRecord log = new FileUpdateRecord(storageId, iId, md, dest, size, td, te, statsUpdater.getFileCount(), statsUpdater.getFileSize(), statsUpdater.getStatistics(false), statsUpdater.getTotal());

				ProgressEvent progress = new ProgressEvent();
				progress.count = 1;
				progress.size = 0x600;
				eventBlock.addProgress(progress);

				// send event
				eventHandler.fireLogInfoEvent(msg);
				eventHandler.fireLogUploadEvent(upl);

				backupRequest.addLog(log);

				sendBlock();

				// Stats are updated only after the block is sent, so any exception before this
				// point skips them.
				statsUpdater.updateStats(backupSet); // update backup stats (for source file)

			} catch (FileInterruptedException ex)  {
				// do nothing
			} catch(Throwable e) {
				// A FileInterruptedException is ignored without touching stats; any other failure
				// marks the entry failed and logs the event name at eventIndex + 1 with the stack
				// trace.
				statsUpdater.updateResult(backupSet, false);

				String s = BackupFileException.stackTraceText(e);

				String msg = res.getMessage(getEventName(eventIndex + 1), dest, s);

				eventHandler.fireLogErrorEvent(msg);
			}
		}
	} // UpdatePermissionTask.run
} // UpdatePermissionTask
