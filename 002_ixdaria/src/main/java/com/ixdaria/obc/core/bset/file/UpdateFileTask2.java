/*
 * Uploads one changed file to a local backup destination and then records a checksum built from
 * its snapshot. run() first refreshes the file's index entry, then takes one of two branches: a
 * delta branch that uploads the patch file against its parent job, or a whole-file branch that
 * uploads the file itself. The whole-file branch catches its own exceptions and logs them as
 * warnings. Every other failure reaches the outer catches, and an InterruptedException there is
 * swallowed without marking any status. The snapshot file is handed to FileOps.deleteFile in a
 * finally block whenever it is non-null.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.FileProgressEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupFileList2;
import com.ixdaria.encryptedio.VmHost;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UpdateFileTask2
	extends UpdateFileTask
{
	/**
	 * Used only in run, and only under a PrGrid license for a "FILE" backup set, to read the data
	 * and resource sizes of a path.
	 */
	private MacUtil attributeComparator;

	public UpdateFileTask2(RequestGenerator requestGenerator, BackupFile backupFile, BackupDestination backupServerInfo, String backupJobID, VirtualMachineFile virtualMachineFile, MAPIExMessageBackupManager exMessageBackupManager, MacUtil attributeComparator, VmHost vmHost)
		throws FileBackupExpt
	{
		super(requestGenerator, backupFile, backupServerInfo, backupJobID, virtualMachineFile, exMessageBackupManager, vmHost);
		this.attributeComparator = attributeComparator;
	}

	public void run()
	{
		// A stopped task returns without marking status or firing any event.
		if (stopped)
		{
			return;
		}
		// The full path is the key for the index update, the size lookups and the checksum, while
		// displayPath is used only in user-facing messages.
		String displayPathSnapshotFlag = currentFile.getFullPath();
		String displayPath = getFullDisplayPath(currentFile);
		try
		{
			try
			{
				enableBackupPrivilege2(backupSetConfig, backupEvents);

				String absoluteFilePath = currentFile.getFile().getAbsolutePath();

				String fileType = currentFile.getType();
				String eventID = "upd";
				// A non-numeric size string throws NumberFormatException here, and the outer
				// Throwable catch marks the file failed. The value is read before the size
				// override below, so the delta upload gets the original figure.
				long actualOrgFileSizeL = Long.parseLong(currentFile.getActualOrgFileSize());
				File fileSnapShot = currentFile.getSnapshotFile();
				String fileNamePrefix = resources.getMessage("UPDATE");

				uploadHandler.updateFileIndex(backupJobId, displayPathSnapshotFlag, fileType, new BackupFileList2(), false, false, true);

				long checksumUploadSize = 0;
				try
				{
					if (BackupContext.isPrGridLicense)
					{
						if ("FILE".equals(backupSetConfig.getBackupSetType()))
						{
							// The actual size becomes the data size alone, and the file size
							// becomes data plus resource. For example, 1000 data bytes and 200
							// resource bytes give an actual size of "1000" and a file size of
							// 1200.
							long dataSize = attributeComparator.getDataSize(displayPathSnapshotFlag);
							long totalSize = dataSize + attributeComparator.getResourceSize(displayPathSnapshotFlag);
							currentFile.setActualOrgFileSize(Long.toString(dataSize));
							currentFile.setFileSize(totalSize);
						}
					}
					// This branch is outside the inner try, so a FileNotFoundException from it is
					// reported as a file removed after the backup started.
					if (currentFile.isDeltaFile()) // Got delta file
					{
						String parentSnapshotFlag = currentFile.getFullBackupJob();

						File patchFile = new File(absoluteFilePath);

						uploadDeltaFile(patchFile, displayPathSnapshotFlag,
								patchFile.length(), currentFile.getLastModified(), backupPath, parentSnapshotFlag, currentFile.getExMailId(), currentFile.getExMailFrom(), currentFile.getExMailTo(), currentFile.getExMailSubject(), currentFile.getExMailRecievedDate(), currentFile.getExMailSentDate(), currentFile.getFilePermission(), currentFile.getExtType(), actualOrgFileSizeL, fileSnapShot);

						backupEvents.fireUpdateLocalEvent(currentFile);

						String fileName = currentFile.getFullPath();
						String newFileName = resources.getMessage("CHECKSUM");
						String checksumFileName = resources.getMessage("BLACKET", newFileName);
						uploadChecksum(fileName, fileSnapShot, "CD", new FileProgressEvent(eventID, checksumFileName, displayPath, "", 0), checksumFileName, eventID);

						// After the checksum, the recorded size becomes the snapshot length and
						// the type becomes "C", and a second event reports that state. The patch
						// file is then deleted as well.
						currentFile.setActualOrgFileSize(Long.toString(fileSnapShot.length()));
						currentFile.setType("C");
						backupEvents.fireUpdateLocalEvent(currentFile);
						FileOps.deleteFile(new File(absoluteFilePath));
						FileOps.deleteFile(fileSnapShot);
					}
					else
					// Got physical file
					{

						// Failures in the whole-file branch are logged as warnings and mark the
						// file failed. A FileNotFoundException here is not
						// reported as a removed file.
						try
						{
							// The prefix only changes the progress label. Directories, MAPI mail
							// and everything else each get their own word.
							if (currentFile.isDir())
							{
								fileNamePrefix = resources.getMessage("BS_GENERAL_MSG", fileNamePrefix, resources.getMessage("DIRECTORY"));
							}
							else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getBackupSetType()))
							{
								ObcLog.log("BackupToLocal", "seedBackupMAPIMail");
								if (!currentFile.isDir())
								{
									fileNamePrefix = resources.getMessage("BS_GENERAL_MSG", fileNamePrefix, resources.getMessage("MAIL"));
								}
							}
							else
							{
								fileNamePrefix = resources.getMessage("BS_GENERAL_MSG", fileNamePrefix, resources.getMessage("FILE"));
							}

							if (ObcLog.debugEnabled) ObcLog.logDetail("BackupToLocal", "doNewFiles seedBackupFile", currentFile.getFile().getAbsolutePath());
							boolean isFileSystemObject = BackupFile.isFileSystemObjectType(currentFile.getFileSystemObjectType());
							// For VMware sets, the flag comes from whether the target is non-empty
							// rather than from the object type.
							if ("VMware Virtualization".equals(backupSetConfig.getBackupSetType()))
							{
								isFileSystemObject = !"".equals(currentFile.getTarget());
							}

							String upload = resources.getMessage("BLACKET", fileNamePrefix);
							FileProgressEvent ie = new FileProgressEvent(eventID, upload, displayPath, "", 0);
							uploadFile(currentFile, fileSnapShot, ie, upload, isFileSystemObject);

							backupEvents.fireUpdateLocalEvent(currentFile);

							// The checksum step, the delta-count reset and the switch to type "C"
							// happen only when a snapshot exists.
							if (fileSnapShot != null)
							{
								String fileName = resources.getMessage("CHECKSUM");
								String iaName = resources.getMessage("BLACKET", fileName);
								uploadChecksum(displayPathSnapshotFlag, fileSnapShot, "C", new FileProgressEvent(eventID, iaName, displayPath, "", 0), iaName, eventID);
								uploadHandler.resetDeltaCount("Current", displayPathSnapshotFlag);

								currentFile.setActualOrgFileSize(Long.toString(fileSnapShot.length()));
								currentFile.setType("C");
								FileOps.deleteFile(fileSnapShot);
							}

							backupEvents.fireUpdateLocalEvent(currentFile);
						}
						catch (Exception e)
						{
							// The failure is logged as a warning, and run then continues normally
							// to the finally block.
							statUpdater.markStatus(currentFile, false);
							String errMsg = toDisplayString(e.getMessage());
							backupEvents.fireLogLocalWarnEvent(errMsg);
							backupEvents.fireLogWarnEvent(new MessageEvent(eventID, errMsg));
						}
					}
				}
				finally
				{
					// This runs on every path, so the snapshot is removed even after a failed
					// upload. On success it has already been deleted once.
					if (fileSnapShot != null)
					{
						FileOps.deleteFile(fileSnapShot);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This is only reached from steps outside the whole-file inner try, such as the
				// privilege setup, the index update or the delta branch.
				statUpdater.markStatus(currentFile, false);

				String errMsg = toDisplayString(resources.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", displayPath));
				LogBackupEvent logEvent = new LogBackupEvent();
				logEvent.message = errMsg;
				logEvent.detail = "";
				logEvent.code = -1;
				backupEvents.fireLogBackupEvent(logEvent);
				backupEvents.fireLogLocalInfoEvent(errMsg);
				backupEvents.fireLogInfoEvent(new MessageEvent("upd", errMsg));
				backupEvents.fireLogServerInfoEvent(errMsg);
			}
			catch (IOException ioe)
			{
				statUpdater.markStatus(currentFile, false);
				backupEvents.fireLogLocalErrorEvent(ioe.getMessage());
				backupEvents.fireLogErrorEvent(new MessageEvent("upd", ioe.getMessage()));
			}
			catch (InterruptedException ie)
			{
			}
			catch (Throwable e)
			{
				// This covers runtime errors such as bad numeric fields. MAPI sets swap in a
				// mail-specific message.
				statUpdater.markStatus(currentFile, false);
				String errorMessage = FileTaskException.getErrorDetail(e);
				String msg = resources.getMessage("BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR", displayPath, errorMessage);

				if ("Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getBackupSetType()))
				{
					msg = resources.getMessage("BS_PROCESS_UPDATE_MAIL_ERROR", displayPath, errorMessage);
				}

				String errMsg = toDisplayString(msg);
				backupEvents.fireLogLocalErrorEvent(errMsg);
				backupEvents.fireLogErrorEvent(new MessageEvent("upd", errMsg));
			}
		}
		finally
		{

		}
	}

}
