/*
 * Rebuilds the Bdb index by walking the current index through the virtual machine file filter,
 * then calls the inherited download step. The constructor stores the filter and the local-copy
 * flag, and marks a rebuild as needed when the filter asks for one. rebuildBdb logs a start
 * message, scans every directory, tells the filter the rebuild is complete, clears the rebuild
 * flag and downloads. The index stream, the emptiness test and the directory listings all read
 * from the same filter, while localCopy only changes the wording of messages.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupFileIterator2;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BfsCopyException;
import com.ixdaria.encryptedio.BfsDeleteException;
import com.ixdaria.encryptedio.FileEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalBdbRebuildTask extends RemoteBdb
{
	/**
	 * Read once when the class loads: console tracing is on only when the system property equals
	 * true, ignoring case.
	 */
	private static final boolean printOut2 = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.file.LocalBackupBDB.printout"));
	private boolean localCopy = false;
	
	public LocalBdbRebuildTask(VirtualMachineFile f, com.ixdaria.obc.core.BackupContext context, BackupSet bs,
	                           String bdbRefDir, BackupSetEvent backupEvent, boolean localCopy, String bsName,
	                           String userName)
		throws BfsCopyException, BfsDeleteException
	{
		super(context, bs, bdbRefDir, backupEvent, bsName, userName);
		// fileFilter is inherited; every listing and stream in this class reads from it.
		fileFilter = f;
		this.localCopy = localCopy;
		// The flag is only ever raised here, so without a rebuild request the inherited value
		// stays as it is.
		if (f.isRebuildRequired())
		{
			rebuildNeeded = true;
		}
	}

	protected String getFilePrefix()
	{
		return "LocalCopy";
	}

	public String toString()
	{
		return "[LocalBackupBDB] BDB Filename: " + bdbFile.getName();
	}

	protected void rebuildBdb() throws IOException
	{
		if (printOut2)
			System.out.println(toString() + " ReBuild BDB");
		// With localCopy, the rebuild text is wrapped again with the local-copy label, so every
		// log line below carries that label.
		String bbackup = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_REBUILD_INDEX"));
		if (localCopy)
			bbackup = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), bbackup);

		com.ixdaria.afc.event.LogBackupEvent rebbackup = new com.ixdaria.afc.event.LogBackupEvent();
		rebbackup.message = bbackup;
		rebbackup.detail = "";
		rebbackup.value = -1;
		backupEvent.fireLogBackupEvent(rebbackup);
		backupEvent.fireLogLocalInfoEvent(bbackup);
		backupEvent.fireLogInfoEvent(bbackup);
		try
		{
			// Order matters: the scan finishes before completeRebuild, and the flag is already
			// false when downloadBdb runs; if scanning or completeRebuild throws, rebuildNeeded
			// stays true and rebuildAttempts is not incremented.
			scanDirectories("");
			fileFilter.completeRebuild();

			rebuildNeeded = false;
			downloadBdb();
			rebuildAttempts++;
		}
		finally
		{
			// Runs on failure too, so the completion message is logged even when an exception
			// leaves this method.
			if (printOut2)
				System.out.println(toString() + " ReBuild BDB Finish");
			String finishMessage = resource.getMessage("BS_GENERAL_MSG", bbackup, resource.getMessage("BS_COMPLETE"));
			backupEvent.fireLogLocalInfoEvent(finishMessage);
			backupEvent.fireLogInfoEvent(finishMessage);
		}
	}
	
	// Walks every directory of the current index recursively
	private void scanDirectories(String startAfter)
	{
		// Each directory entry starts a nested listing with its full path, so the recursion depth
		// follows the directory nesting; entries are read and dropped, and nothing is returned.
		BackupFileIterator2 l = listEntries(startAfter);
		
		while (l.hasNext())
		{
			FileEntry e = (FileEntry) l.next();
			if (e.isDir())
			{
				scanDirectories(e.getFullPath());
			}
		}
	}

	protected boolean shouldRetry()
	{
		// Returns false in every case, so this task never asks for a retry.
		return false;
	}
	
	protected boolean isEmptyAllowed()
	{
		// Empty is allowed only when the current index listing has no first entry; a single entry
		// is enough to refuse.
		BackupFileIterator2 l = listEntries("");
		if (!l.hasNext())
			return true;
		return false;
	}
	
	protected InputStream openRemoteStream()
	{
		// The index stream comes from the filter and is wrapped in a buffer for the caller.
		return new BufferedInputStream(fileFilter.openInputStream("index", true));
	}
	
	protected String translateMessage(com.ixdaria.afc.event.TemplateEvent bFailException)
	{
		// The inherited translation comes first; for local copies it is then prefixed with the
		// local-copy label through the general message template.
		String message = super.translateMessage(bFailException);
			
		if (localCopy)
		{
			message = resource.getMessage("BS_GENERAL_MSG" , resource.getMessage("BS_LOCAL_COPY") , message);
		}
		return message;
	}
	
	private BackupFileIterator2 listEntries(String startAfter)
	{
		// Every listing in this class uses the index named Current.
		String indexName = "Current";
		return fileFilter.listBackupFiles(indexName, startAfter);
	}
}
