/*
 * Builds the new, updated, deleted and moved file lists by comparing an old remote list with a new
 * local list, using generation steps inherited from BackupParams, and then reports the resulting
 * totals. Every stage message and total is sent twice to the backup set event: once as an info log
 * and once as a backup log entry. When localCopy is set, each message is wrapped through
 * BS_GENERAL_MSG with the BS_LOCAL_COPY label. The protected predicates supply the size, CDP and
 * delete-tracking answers for this local comparison.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.IOException;

public class BackupSetFileListTask extends BackupParams 
{
	protected BackupSetEvent backupSetEvent;
	/**
	 * Passed to genNewFileList on every run to decide whether moves are tracked.
	 */
	private boolean trackMoves;
	/**
	 * Only ever false in this class; if true, isSameSize would treat every local and remote pair
	 * as the same size.
	 */
	private boolean skipSizeCheck = false;
	/**
	 * When true, every progress and total message gets the local-copy label before it is logged.
	 */
	protected boolean localCopy = true;

	/**
	 * @param set the backup set.
	 * @param event the backup set event.
	 * @param setMoves true if moves should be tracked.
	 * @param localCopy true if current operation is for local copy.
	 */
	public BackupSetFileListTask(BackupSet set, BackupSetEvent event,
			boolean setMoves, boolean localCopy) throws BackupException
	{
		// The superclass constructor is the only call here that can throw the declared
		// BackupException.
		super(set, event);
		backupSetEvent = event;
		trackMoves = setMoves;
		this.localCopy = localCopy;
	}
	
	/**
	 * <p>Get the files list in this Job
	 * @param oldRemoteList, old file list in this job
	 * @param newLocalList, new file list in this job
	 * @throws IOException
	 */
	public void getFileList(FileListNode oldRemoteList, FileListNode newLocalList)
	throws IOException
	{
		String str;
		str = obcRes.getMessage("BS_GETTING_NEW_FILES_LIST");

		if (localCopy)
		{
			str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
		}

		backupSetEvent.fireLogInfoEvent(str);
		// One entry object is reused for every message; key is overwritten each time while value
		// stays empty and index stays -1.
		KeyValueEntry signal = new KeyValueEntry();
		signal.key = str;
		signal.value = "";
		signal.index = -1;
		backupSetEvent.fireLogBackupEvent(signal);

		// get the new files list
		genNewFileList(oldRemoteList, newLocalList, trackMoves);
		str = obcRes.getMessage("BS_GETTING_UPDATED_FILES_LIST");

		if (localCopy)
		{     
			str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
		}

		backupSetEvent.fireLogInfoEvent(str);
		signal.key = str;
		signal.value = "";
		signal.index = -1;
		backupSetEvent.fireLogBackupEvent(signal);
		str = obcRes.getMessage("BS_GETTING_DELETED_FILES_LIST");

		if (localCopy)
		{
			str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
		}
		// The deleted-files message is built before genDeletedFileList runs but is logged only
		// after it, whereas the new-files message is logged before its step.
		genDeletedFileList(oldRemoteList, newLocalList);

		backupSetEvent.fireLogInfoEvent(str);
		signal.key = str;
		signal.value = "";
		signal.index = -1;
		backupSetEvent.fireLogBackupEvent(signal);

		str = obcRes.getMessage("BS_GETTING_MOVED_FILES_LIST");

		if (localCopy)
		{
			str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
		}

		// Moved-file detection runs only after both the new and the deleted lists have been
		// generated.
		detectMovedFilesReverse();

		backupSetEvent.fireLogInfoEvent(str);
		signal.key = str;
		signal.value = "";
		signal.index = -1;
		backupSetEvent.fireLogBackupEvent(signal);

		// A cancelled run stops here, so none of the totals below are reported.
		if (isCancelled()) { return; }

		// Each total reads a counter field inherited from the superclass after the generation
		// steps above have run.
		str = obcRes.getMessage("BS_NEW_FILE_TOTAL", new Integer(newFileCount));
		if (localCopy)  str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
		backupSetEvent.fireLogInfoEvent(str);
		signal.key = str;
		signal.value = "";
		signal.index = -1;
		backupSetEvent.fireLogBackupEvent(signal);

		str = obcRes.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(newDirectoryCount));
		if (localCopy)  str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
		backupSetEvent.fireLogInfoEvent(str);
		signal.key = str;
		signal.value = "";
		signal.index = -1;
		backupSetEvent.fireLogBackupEvent(signal);

		str = obcRes.getMessage("BS_UPDATED_FILE_TOTAL", new Integer(updatedFileCount));
		if (localCopy)  str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
		backupSetEvent.fireLogInfoEvent(str);
		signal.key = str;
		signal.value = "";
		signal.index = -1;
		backupSetEvent.fireLogBackupEvent(signal);

		// The permission total is reported only when permission checks are enabled or on Mac; on
		// Mac the resource message replaces it but still shows permissionUpdateCount.
		if(backupSetConfig.isPermissionCheckEnabled() || SystemEnvironment.IS_MAC)
		{
			// use the permission update count
			str = obcRes.getMessage("BS_EXTRA_LOCAL_UPDATED_FILE_PERMISSION_TOTAL", new Integer(permissionUpdateCount));
			
			if (SystemEnvironment.IS_MAC)
			{
				str = obcRes.getMessage("BS_EXTRA_LOCAL_UPDATED_FILE_RESOURCE_TOTAL", new Integer(permissionUpdateCount));
			}
			
			if (localCopy)  str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
			backupSetEvent.fireLogInfoEvent(str);

			signal.key = str;
			signal.value = "";
			signal.index = -1;
			backupSetEvent.fireLogBackupEvent(signal);
		}

		str = obcRes.getMessage("BS_DELETED_FILE_TOTAL", new Integer(deletedFileCount));
		if (localCopy)  str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
		backupSetEvent.fireLogInfoEvent(str);
		signal.key = str;
		signal.value = "";
		signal.index = -1;
		backupSetEvent.fireLogBackupEvent(signal);

		str = obcRes.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(deletedDirectoryCount));
		if (localCopy)  str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
		backupSetEvent.fireLogInfoEvent(str);
		signal.key = str;
		signal.value = "";
		signal.index = -1;
		backupSetEvent.fireLogBackupEvent(signal);

		str = obcRes.getMessage("BS_MOVED_FILE_TOTAL", new Integer(movedFileCount));
		if (localCopy)  str = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), str);
		backupSetEvent.fireLogInfoEvent(str);
		signal.key = str;
		signal.value = "";
		signal.index = -1;
		backupSetEvent.fireLogBackupEvent(signal);
	}

	/**
	 * The five list names are fixed strings, each ending in Local.
	 */
	public final String getNewFileListName()
	{
		return "NewFileListLocal";
	}

	public final String getUpdatedFileListName()
	{
		return "UpdatedFileListLocal";
	}

	public final String getDeletedFileListName()
	{
		return "DeletedFileListLocal";
	}

	public final String getMovedFileListName()
	{
		return "MovedFileListLocal";
	}

	public final String getUnchangedFileListName()
	{
		return "UnchangedFileListLocal";
	}

	/**
	 * Compares the size of a local file against its remote counterpart.
	 *
	 * @param local The local file.
	 * @param remote The remote file.
	 * @return <b>true</b> if the sizes are equal or not compared, <b>false</b> otherwise.
	 */
	protected final boolean isSameSize(BackupFile local, BackupFile remote)
	{
		// Either the local skip flag or the backup set option disables the comparison, and both
		// cases count as a match.
		if (skipSizeCheck || backupSetConfig.getOptions().isSizeCheckDisabled())
		{
			return true;
		}
		else
		{
			long localSize = local.getTotalSize();
			long remoteSize = remote.getTotalSize();
			IdMapping.debugMethod("BackupSetChangeFileLocalBackup", "[Checking]", "local Size "+localSize + " Remote size "+remoteSize);
			//a remote size of 0 is not compared
			if(remoteSize==0)
			{
				return true;
			}
			return localSize == remoteSize;
		}
	}

	/**
	 * @return always false.
	 */
	protected final boolean isKeptByCdp(BackupFile record)
	{
		// This local comparison never treats a record as kept by CDP.
		return false;
	}

	/**
	 * Always compare the file list for detecting deleted files.
	 */
	protected boolean shouldTrackDeletes()
	{
		// Deleted files are always looked for, whatever the configuration.
		return alwaysTrue();
	}

	/**
	 * @return always true.
	 */
	protected final boolean alwaysTrue()
	{
		return true;
	}
}
