/*
 * Backs up one new entry (a file, directory, link or mail item) through the request built for the
 * generator's new-file class. run picks the activity label, status code and type letter from the
 * kind of entry. It then either only generates a checksum file or uploads the entry with its
 * metadata, sends any checksum file afterwards, and deletes that file whenever it exists. Each
 * kind of failure has its own reporting: missing files, interruptions, quota errors and all other
 * errors. conflictsWith keeps a new entry apart from new-file tasks on an enclosing directory and
 * from deletes of the same file system object.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.UploadProgressInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.VmHost;

import java.io.File;
import java.io.FileNotFoundException;

public class NewFileTask extends BackupRequestTask
{
	public NewFileTask(RequestGenerator backupRequestGenerator, BackupFile file, BackupDestination destination)
		throws FileBackupExpt
    {
		// The short form passes no virtual machine file, mail manager or temporary host.
		this(backupRequestGenerator, file, destination, null, null, null);
    }

	public NewFileTask(RequestGenerator backupRequestGenerator, BackupFile file, BackupDestination destination, VirtualMachineFile vmFile, MAPIExMessageBackupManager mapiExMessageBackupManager, VmHost tempVmHost)
		throws FileBackupExpt
	{
		super(backupRequestGenerator, file, createRequest(backupRequestGenerator, backupRequestGenerator.getNewFileClass()), destination, vmFile, mapiExMessageBackupManager, tempVmHost);
	}
	
	/**
	 * The task conflicts with a new file task on a parent directory of this file,
	 * or with a delete task on the same file system object.
	 */
	public boolean conflictsWith(ManagedTask task)
	{
		if (task instanceof NewFileTask)
		{
			NewFileTask anotherTask = (NewFileTask) task;
			String pathToMe = currentFile.getFullPath();
			String pathToOther = anotherTask.currentFile.getFullPath();
			// The character right after the prefix must be a separator, either the platform one or
			// a slash, unless the paths are equal or the directory path already ends with a
			// separator. Example: directory /data/a clashes with /data/a and /data/a/x, but not
			// with /data/ab, where the next character is b.
			if (anotherTask.currentFile.isDir() && pathToMe.startsWith(pathToOther)
					&& (pathToMe.length() == pathToOther.length() || pathToOther.endsWith(File.separator)
						|| pathToMe.charAt(pathToOther.length()) == File.separatorChar
						|| pathToMe.charAt(pathToOther.length()) == '/')) return true;
		}
		else if (task instanceof DeleteFileTask)
		{
			// A delete clashes only when this entry is a file system object, or one pointing to a
			// directory, and only on an exact full-path match.
			if (currentFile.isFileSystemObject() || currentFile.isFileSystemObjectToDir())
			{
				DeleteFileTask anotherTask = (DeleteFileTask) task;
				// conflict deleting file system object and backing up the same file system object
				if (currentFile.getFullPath().equals(anotherTask.currentFile.getFullPath()))
				{
					return true;
				}
			}
		}

		return false;
	}

	public void run()
	{
		if (stopped)
		{
			return;
		}

		// All metadata is read before the try, so the catch blocks can use sendingMessage and the
		// chosen status code.
		String orgFullPath = currentFile.getFullPath();
		String originPermission = currentFile.getFilePermission();
		String filename = currentFile.getBackupFileName();
		String checksum = currentFile.getExMailId();
		String exmailFrom = currentFile.getExMailFrom();
		String exMailTo = currentFile.getExMailTo();
		String exMailRecievedDate = currentFile.getExMailRecievedDate();
		String exMailSentDate = currentFile.getExMailSentDate();
		String exMailSubject = currentFile.getExMailSubject();
		String extType = currentFile.getExtType();
		
		byte fileSystemObjectType = currentFile.getFileSystemObjectType();
		
		String fileSystemObjectTargetPath = currentFile.getFileSystemObjectTargetPath();
		String fileSystemObjectTargetCanonicalPath = currentFile.getFileSystemObjectTargetCanonicalPath();
		byte fileSystemObjectTargetType = currentFile.getFileSystemObjectTargetType();
		
 		File checksumFile = currentFile.getChecksumFile();
		
		// This is a local copy of the field; the branches below may replace it, and each error key
		// is this local value plus one.
		int statusCode = this.statusCode;
		String activity = getMessage("NEW");
		String type = "F";
		
		String sendingMessage = getFullDisplayPath(currentFile);
		String sendingMessageWithoutXattr = currentFile.getDisplayName(); 
        try
		{
			// This call sits inside the try, so a failure to enable the privilege is reported like
			// any other error for this entry.
			enableBackupPrivilege2(backupSetConfig, backupEvents);
			String message;
			// Order matters: the link test comes first, so a link is labelled as a link even when
			// isDir would also be true; mail items keep the default status code and type F.
			if (BackupFile.isLink(fileSystemObjectType)) {
				activity = getMessage("BS_GENERAL_MSG", activity, getMessage("LINK"));
				statusCode = statusCode5;
				type = "L";
			}
			else if (currentFile.isDir()) {
                activity = getMessage("BS_GENERAL_MSG", activity,
                        getMessage("DIRECTORY"));
				statusCode = statusCode2;
				type = "T";
			}
			else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetConfig
					.getBackupSetType())) {
				activity = getMessage("BS_GENERAL_MSG", activity,
						getMessage("MAIL"));
            }
			else
			{
				// file
                activity = getMessage("BS_GENERAL_MSG", activity,
                        getMessage("FILE"));
			}
			// tells the server whether the entry is sent as a link; VMware sets decide by the target
			boolean sentLink = BackupFile.isLink(currentFile.getFileSystemObjectType());
			if ("VMware Virtualization".equals(backupSetConfig.getBackupSetType()))
			{
				sentLink = !"".equals(currentFile.getTarget());	
			}
			message = getMessage("BLACKET", activity);
           
			UploadProgressInfo upgi = new UploadProgressInfo("new", message, sendingMessage, "", 0);

			long currentFileSize = currentFile.getFileSize();
			// Both values are parsed from strings; a non-numeric value throws
			// NumberFormatException, which the final catch logs as an error for this entry.
			long originalFileSize = Long
                    .parseLong(currentFile.getActualOrgFileSize());
			long lastModified = Long.parseLong(currentFile.getLastModified());
			String statusMessage = getStatusKey(statusCode);
			
			try
			{
				// Checksum-only entries are not uploaded; the statistics record the checksum file
				// length as the delta.
				if (currentFile.isChecksumOnly())
				{
					generateChecksumFile(filename, orgFullPath, currentFileSize, checksum, checksumFile, "new", sendingMessage, false);
					statUpdater.recordEntryWithDelta(currentFile, false, checksumFile.length());
				}
				else
				{
					// The fourth argument tells uploadFile whether a checksum file exists.
					uploadFile(filename, orgFullPath, statusMessage, checksumFile != null, 
							checksumFile, type, currentFileSize, 
	            			lastModified, checksum, exmailFrom, 
	            			exMailTo, exMailRecievedDate, exMailSentDate, exMailSubject, "", 
	            			originPermission, extType, originalFileSize, 
	            			fileSystemObjectType, fileSystemObjectTargetPath, fileSystemObjectTargetCanonicalPath, fileSystemObjectTargetType,
	            			upgi, sendingMessage, "new", sentLink, sendingMessageWithoutXattr);
				}
				// Runs after either branch, with a fresh progress object labelled with the
				// checksum text.
				if (checksumFile != null)
    				//send checksum file from client
    				{
					
    					String checksumDisplay = getMessage("CHECKSUM");
    					String checksumActivity = getMessage("BLACKET",
                                checksumDisplay);
    					upgi = new UploadProgressInfo("new", checksumActivity, sendingMessage, "", 0);
    					sendChecksumFile(checksumFile.getPath(), orgFullPath, checksumFile.length(), checksumFile.lastModified(), "", upgi, sendingMessage, "new", sendingMessageWithoutXattr);
    				}
				}
			finally
			{
			// Deletion runs whether the upload succeeded or threw, so the checksum file is removed
			// after success and failure alike.
			if (checksumFile != null)
			{
				FileOps.deleteFile(checksumFile);	
			}
			}

		}
		// catch file not found exception separately, so that the backup can continue
		catch (FileNotFoundException e)
		{
			// The entry is first recorded as failed. Only the FILE set type turns this into an
			// info message, sent to both the local and the server log; any other type logs an
			// error under the status key one above statusCode.
			statUpdater.recordEntry(currentFile, false);
 			if ("FILE".equals(backupSetConfig.getBackupSetType()))
			{
				activity = getMessage(
                        "BS_FILE_REMOVED_AFTER_BACKUP_STARTED",
                        sendingMessage);
				backupEvents.fireLogInfoEvent(activity);
				backupEvents.fireLogServerInfoEvent(activity);
			}
			else
			{
				String errorMessage = FileTaskException.getErrorDetail(e);

                activity = NewFileTask
                        .getMessage(getStatusKey(statusCode + 1),
                                sendingMessage,
                                errorMessage);
				backupEvents
					.fireLogErrorEvent(activity);
			}
		}
		catch (InterruptedExpt e)
		{
		}
		catch (QuotaExceededExpt e)
		{
			//user quota issue
			backupEvents.fireQuotaExceededEvent(e.getMessage());
		}
		catch (GroupQuotaExceededExpt e)
		{
			//group quota issue
			backupEvents.fireQuotaExceededEvent(e.getMessage());
		}
		catch (GroupTotalQuotaExceededExpt e)
		{
			//group total quota issue
			backupEvents.fireQuotaExceededEvent(e.getMessage());
		}
		catch (Throwable e)
        {
            // The quota catches above fire only the quota event and leave the statistics
            // untouched, and an InterruptedExpt is dropped without a trace; every other failure
            // lands here. Example: a failing directory logs under the key for statusCode2 plus
            // one.
            statUpdater.recordEntry(currentFile, false);
			String errorMessage = FileTaskException.getErrorDetail(e);

            String message = NewFileTask.getMessage(getStatusKey(statusCode + 1), sendingMessage, errorMessage);
			backupEvents.fireLogErrorEvent(message);
		}
	}
}
