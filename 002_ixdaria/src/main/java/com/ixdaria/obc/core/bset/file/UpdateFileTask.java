/*
 * Sends an updated backup item to the destination as a BackupRequestTask whose request is built
 * from the owner's updated-file class. run reads the item's path, mail fields, permission, sizes
 * and link details, then picks a log message and status code from the item's kind. It then takes
 * one of two paths: send a delta file plus a checksum and delete the delta, or upload the whole
 * item plus a checksum when a non-encrypted file exists. Failures are reported through
 * backupEvents instead of being thrown. Once the try block is reached, the non-encrypted file is
 * deleted on every exit.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.UploadStatusInfo;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.VmHost;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateFileTask extends BackupRequestTask
{

	protected String backupPath;

	public UpdateFileTask(RequestGenerator owner, BackupFile df, BackupDestination destination,
			String backupPath)
			throws FileBackupExpt
	{
		// The VM file, mail manager and VM host are passed as null.
		this(owner, df, destination, backupPath, null, null, null);
	}

	public UpdateFileTask(final RequestGenerator owner, BackupFile df, BackupDestination destination,
			String backupPath, VirtualMachineFile vmFile,
			final MAPIExMessageBackupManager manager, final VmHost vmHost)
			throws FileBackupExpt
	{
		// The request is created through the static createRequest from the owner's updated-file
		// class before the superclass stores it.
		super(owner, df, createRequest(owner, owner.getUpdatedFileClass()), destination, vmFile, manager,
				vmHost);
		this.backupPath = backupPath;
	}

	public void run()
	{
		// A stopped task returns before the try, so its non-encrypted file is not deleted here.
		if (stopped)
			return;

		String status = "T";
		// Only object type 0 keeps status "T". Every other type gets "F", and links are changed to
		// "L" below.
		if (0 != currentFile.getFileSystemObjectType())
		{
			status = "F";
		}

		String f_fullPath = currentFile.getFullPath();

		String deltafile = null;

		String fPermission = currentFile.getFilePermission();
		deltafile = currentFile.getDeltaFile();
		String exMailId = currentFile.getExMailId();
		String exMailFrom = currentFile.getExMailFrom();
		String exMailTo = currentFile.getExMailTo();
		String exMailRecvDate = currentFile.getExMailRecievedDate();
		String exMailSentDate = currentFile.getExMailSentDate();
		String exMailSubject = currentFile.getExMailSubject();
		String extType = currentFile.getExtType();
		long fileSize = currentFile.getFileSize();
		// A non-numeric value throws here, before the try, so the failure is not reported through
		// backupEvents.
		long actualFileSize = Long.parseLong(currentFile.getActualOrgFileSize());
		File nonEncBatFile = currentFile.getNonEncryptedFile();

		// symbolic link information
		byte fileObjectType = currentFile.getFileSystemObjectType();
		String fileObjTargetPath = currentFile.getFileSystemObjectTargetPath();
		String fileObjTarCanPath = currentFile.getFileSystemObjectTargetCanonicalPath();
		byte fileObjectTargetType = currentFile.getFileSystemObjectTargetType();

		// Error keys in the catch blocks use this code plus one.
		int statusCode = this.statusCode3;
		String fileAction = this.resources.getMessage("UPDATE");

		String location = getFullDisplayPath(currentFile);

		String displayName = currentFile.getDisplayName();

		String logMsg;
		// Update symbolic link logs.
		if (-1 != currentFile.getFileSystemObjectType() && currentFile.isFileSystemObject())
		{
			// The link check comes first, so a link that also reports itself as a directory is
			// logged as a link with statusCode6.
			logMsg = resources.getMessage("BS_GENERAL_MSG", fileAction, resources.getMessage("LINK"));
			statusCode = this.statusCode6;
			status = "L";
		}
		else if (currentFile.isDir())
		{
			logMsg =
					resources.getMessage("BS_GENERAL_MSG", fileAction, resources.getMessage("DIRECTORY"));
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getType()))
		{
			logMsg = resources.getMessage("BS_GENERAL_MSG", fileAction, resources.getMessage("MAIL"));
			// Mail items get a display path built from the location and the mail subject.
			location = MAPINodes.getDisplayPath(location, currentFile.getExMailSubject());
		}
		else
		{
			logMsg =
					resources.getMessage("BS_GENERAL_MSG", fileAction, resources.getMessage("FILE"));
		}
		try
		{
			// The backup privilege is enabled before either send path runs.
			enableBackupPrivilege2(backupSetConfig, backupEvents);
			if (currentFile.isDeltaFile())
			{
				// for delta backup
				File temp = new File(deltafile);

				String fullBackupJob = currentFile.getFullBackupJob();

				// The size sent is the length of the delta file on disk, not the item's recorded
				// file size.
				this.sendDeltaFile(temp.getAbsolutePath(), f_fullPath, temp.length(),
						Long.parseLong(currentFile.getLastModified()), currentFile.getType(), exMailId, exMailFrom,
						exMailTo, exMailRecvDate, exMailSentDate, exMailSubject, fullBackupJob, fPermission,
						extType, actualFileSize, fileObjectType, fileObjTargetPath, fileObjTarCanPath,
						fileObjectTargetType, location, displayName);

				String CHKGEN = this.resources.getMessage("CHECKSUM");

				UploadStatusInfo msgEvent =
						new UploadStatusInfo("upd", this.resources.getMessage("BLACKET", CHKGEN), location, "", 0);
				// The delta checksum is sent with type "DeltaChk". The whole-file path uses an
				// empty type.
				this.sendChecksumFile(nonEncBatFile.getPath(), f_fullPath, nonEncBatFile.length(),
						nonEncBatFile.lastModified(), "DeltaChk", msgEvent, location, "upd", displayName);
				// delete the delta file
				FileOps.delete(new File(deltafile));

			}
			else
			{
				boolean hasTarget = BackupFile.isLink(currentFile.getFileSystemObjectType());

				// VMware backup has a target only when one is set
				if ("VMware Virtualization".equals(backupSetConfig.getType()))
				{
					// For VMware sets, any target other than the empty string counts as a target,
					// null included, overriding the link-type check.
					hasTarget = !"".equals(currentFile.getTarget());
				}

				UploadStatusInfo msgEvent =
						new UploadStatusInfo("upd", this.resources.getMessage("BLACKET", logMsg), location, "", 0);
				// The flag tells uploadFile whether a non-encrypted copy exists.
				this.uploadFile(deltafile, f_fullPath, this.getStatusKey(statusCode), nonEncBatFile != null,
						nonEncBatFile, status, fileSize, Long.parseLong(currentFile.getLastModified()), exMailId,
						exMailFrom, exMailTo, exMailRecvDate, exMailSentDate, exMailSubject, "", fPermission,
						extType, actualFileSize, fileObjectType, fileObjTargetPath, fileObjTarCanPath,
						fileObjectTargetType, msgEvent, location, "upd", hasTarget, displayName);

				// send the checksum generated from the non-encrypted file
				if (nonEncBatFile != null)
				{
					String CHKGEN = this.resources.getMessage("CHECKSUM");
					msgEvent = new UploadStatusInfo("upd", this.resources.getMessage("BLACKET", CHKGEN), location,
							"", 0);
					this.sendChecksumFile(nonEncBatFile.getPath(), f_fullPath, nonEncBatFile.length(),
							nonEncBatFile.lastModified(), "", msgEvent, location, "upd", displayName);
				}
			}

			if (!this.stopped)
			{
				ProgressEvent evt = new ProgressEvent();
				evt.fileCount = 1;
				evt.size = 1536L;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// A vanished item counts as failed. FILE sets log it as info because the file was
			// removed after the backup started; other types log an error.
			this.statUpdater.updateCount(currentFile, false);

			if ("FILE".equals(backupSetConfig.getType()))
			{
				String msg = this.resources.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", f_fullPath);
				this.backupEvents.fireLogInfoEvent(msg);
				this.backupEvents.fireLogServerInfoEvent(msg);
			}
			else
			{
				String msgStr = FileTaskException.getErrorDetail(fnfe);
				String msg =
						this.resources.getMessage(this.getStatusKey(statusCode + 1), f_fullPath, msgStr);
				this.backupEvents.fireLogErrorEvent(msg);
			}
			return;
		}
		catch (InterruptedExpt exptInterrupted)
		{
			// An interruption returns quietly, with no failure count and no log.
			return;
		}
		catch (QuotaExceededExpt qee)
		{
			// Quota exceptions fire a quota event only, without updating the failure count.
			this.backupEvents.fireQuotaExceededEvent(qee.getMessage());
			return;
		}
		catch (GroupQuotaExceededExpt gqee)
		{
			this.backupEvents.fireQuotaExceededEvent(gqee.getMessage());
			return;
		}
		catch (GroupTotalQuotaExceededExpt gqee)
		{
			this.backupEvents.fireQuotaExceededEvent(gqee.getMessage());
			return;
		}
		catch (Throwable t)
		{
			// Catches every other Throwable, including Errors, counts the item as failed and logs
			// the detail.
			this.statUpdater.updateCount(currentFile, false);

			String msgStr = FileTaskException.getErrorDetail(t);
			String msg = this.resources.getMessage(this.getStatusKey(statusCode + 1), f_fullPath, msgStr);
			this.backupEvents.fireLogErrorEvent(msg);
			return;
		}
		finally
		{
			// Runs on every exit from the try, including quota and interruption returns.
			if (nonEncBatFile != null)
				FileOps.delete(nonEncBatFile);
		}
	}

}
