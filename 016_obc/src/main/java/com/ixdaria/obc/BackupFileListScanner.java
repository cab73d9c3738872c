/*
 * Compares a previous and a current tree of backup entries, sorting items into new, updated and
 * deleted maps and tracking user-type folders as new or deleted mailboxes. buildFileList registers
 * the listener, runs the recursive new/updated scan and then the recursive deleted scan, and logs
 * each phase and the summary counts. Both scans recurse only into folder entries: folders match on
 * their full path, other items on parent path plus subject. visitedUserPaths is filled in the
 * first scan and suppresses mailbox records afterwards, so scanNewAndUpdatedFiles must run before
 * scanDeletedFiles.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BackupFileListScanner
extends LocalFileListTask
{
	/**
	 * Orders the display-name lists that sortedValues builds for the summary log.
	 */
	protected Comparator sortComparator = new MailboxNameComparator2(this);

	/**
	 * Before the summary is logged, every key also found in newMailboxes is removed, so the logged
	 * count leaves out mailboxes first seen in this run.
	 */
	protected HashMap existingMailboxes = new HashMap();
	/**
	 * Keyed by the last segment of a user path, with the entry's display name as the value; a
	 * repeated segment replaces the earlier name.
	 */
	protected HashMap newMailboxes = new HashMap();
	protected HashMap deletedMailboxes = new HashMap();
	/**
	 * User path of the latest user-type folder that has a parent, set during the new-file scan and
	 * kept across recursion so entries below it compare against it; recordNewMailbox ignores it
	 * while it is still empty.
	 */
	protected String currentUserPath = "";

	/**
	 * A value below zero makes recordNewMailbox throw instead of recording a mailbox; it is also
	 * reported in the summary.
	 */
	protected int remainingMailboxQuota = 0;

	/**
	 * Used as a set of user paths whose folder exists in both trees; the values are empty strings.
	 */
	private HashMap visitedUserPaths = new HashMap();

	public BackupFileListScanner(BackupSetInfo backupSetInfo,
	BackupSetEvent event,
	boolean sortSize,
	boolean asc) throws BackupException
	{
		super(backupSetInfo, event, sortSize, asc);
	}

	/**
	 * The listener is removed in the finally block, so it is detached even when a scan throws
	 * IOException. Updated items are found inside scanNewAndUpdatedFiles, so the updated-files
	 * phase only writes log messages. With localCopy set, each message is wrapped in
	 * BS_GENERAL_MSG with the local-copy label.
	 */
	public final void buildFileList(FileSet previousFileSet,
	FileSet currentFileSet)
	throws IOException
	{
		// do new files
		event.addListener(listener);

		try {
			String message = resources.getString("BS_GETTING_NEW_FILES_LIST");

			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			// One log event object is reused for every message below, and its fields are reset
			// each time before it is fired.
			BackupLogEvent eventLog = new BackupLogEvent();
			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			scanNewAndUpdatedFiles(previousFileSet, currentFileSet);

			message = resources.getString("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("BS_GETTING_NEW_FILES_LIST"), resources.getString("BS_COMPLETE"));
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			message = resources.getString("BS_GETTING_UPDATED_FILES_LIST");
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			message = resources.getString("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("BS_GETTING_UPDATED_FILES_LIST"), resources.getString("BS_COMPLETE"));
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			message = resources.getString("BS_GETTING_DELETED_FILES_LIST");
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			scanDeletedFiles(previousFileSet, currentFileSet);

			message = resources.getString("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("BS_GETTING_DELETED_FILES_LIST"), resources.getString("BS_COMPLETE"));
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			// After a stop request the partial results are not summarised; the finally block still
			// removes the listener.
			if (stopRequested)
			{
				return;
			}

			message = resources.getString("BS_NO_OF_MAILBOX_REMAIN", new Integer(remainingMailboxQuota));
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)newMailboxes.entrySet())
			{
				String mailboxPath = entry.getKey();
				existingMailboxes.remove(mailboxPath);
			}

			message = resources.getString("BS_EXIST_MAILBOX") ;
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent( message + " = " + existingMailboxes.size());

			eventLog.message = message + " = " + existingMailboxes.size();
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			// The logged lists hold display names, not the map keys.
			ArrayList existingMailboxesInLogs = sortedValues(existingMailboxes);
			int i = 0;
			for (i = 0; i < existingMailboxesInLogs.size(); ++i)
			{
				String mailBoxName = (String)existingMailboxesInLogs.get(i);
				if (localCopy)
				{
					mailBoxName = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), mailBoxName);
				}
				event.fireLogInfoEvent(mailBoxName);

				eventLog.message = mailBoxName;
				eventLog.detail = "";
				eventLog.id = -1;
				event.fireLogBackupEvent(eventLog);
			}

			message = resources.getString("MAIL_NEW_MAILBOX", new Integer(newMailboxes.size()));
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			ArrayList newMailboxesInLogs = sortedValues(newMailboxes);
			for (i = 0; i < newMailboxesInLogs.size(); ++i)
			{
				String mailBoxName = (String)newMailboxesInLogs.get(i);
				if (localCopy)
				{
					mailBoxName = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), mailBoxName);
				}
				event.fireLogInfoEvent(mailBoxName);

				eventLog.message = mailBoxName;
				eventLog.detail = "";
				eventLog.id = -1;
				event.fireLogBackupEvent(eventLog);
			}

			message = resources.getString("MAIL_DELETE_MAILBOX", new Integer(deletedMailboxes.size()));
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			ArrayList deletedMailboxesInLogs = sortedValues(deletedMailboxes);
			for (i = 0; i < deletedMailboxesInLogs.size(); ++i)
			{
				String mailBoxName = (String)deletedMailboxesInLogs.get(i);
				if (localCopy)
				{
					mailBoxName = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), mailBoxName);
				}
				event.fireLogInfoEvent(mailBoxName);

				eventLog.message = mailBoxName;
				eventLog.detail = "";
				eventLog.id = -1;
				event.fireLogBackupEvent(eventLog);
			}

			// These counters are accumulated by the recursive scans, so they cover the whole tree.
			message = resources.getString("MAIL_NEW_MAIL", new Integer(newFileCount));
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);


			message = resources.getString("MAIL_UPDATE_MAIL", new Integer(updatedFileCount));
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);

			message = resources.getString("MAIL_DELETE_MAIL", new Integer(deletedFileCount));
			if (localCopy)
			{
				message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
			}
			event.fireLogInfoEvent(message);

			eventLog.message = message;
			eventLog.detail = "";
			eventLog.id = -1;
			event.fireLogBackupEvent(eventLog);
		}
		finally
		{
			event.removeListener(listener);
		}
	}

	/**
	 * Walks the current entries; a null previous set means the whole subtree is new. Folders
	 * recurse with their matching previous folder, or with null when none exists.
	 */
	protected final void scanNewAndUpdatedFiles(FileSet previousFileSet,
	FileSet currentFileSet)
	throws IOException
	{
		if (stopRequested)
		{
			return;
		}

		// periodically force garbage collection
		if ((++scanCounter & 63) == 0)
		{
			// scanCounter is shared with scanDeletedFiles; the mask makes this run on every 64th
			// call, e.g. at counts 64 and 128.
			System.gc();
			System.runFinalization();
		}

		Collection currentChildren = currentFileSet.getEntries();
		// Null here means nothing can be matched; when the current set is empty the loop does not
		// run anyway.
		Collection previousChildren = previousFileSet == null || currentChildren.isEmpty() ? null : previousFileSet.getEntries();

		nextEntry:
		for (FileEntry currentEntry : (Collection<FileEntry>)currentChildren)
		{
			if (currentEntry.isFolder())
			{
				FolderFileSet currentChild = new FolderFileSet(currentFileSet.getBasePath(), currentEntry.getPath(), event);
				String currentPath = currentEntry.getPath();
				File currentFolder = new File(currentPath);
				File currentParent = currentFolder.getParentFile();
				// A folder without a parent never updates the user path, even if its type is
				// USER_TYPE.
				if (currentParent != null && "USER_TYPE".equals(currentEntry.getType()))
				{
					currentUserPath = currentEntry.getUserPath();
				}
				// No previous entries, so the folder is new. If recordNewMailbox throws (quota
				// below zero), the message is logged as a warning and the folder is neither
				// recorded nor scanned.
				if (previousChildren == null)
				{
					try
					{
						if ("USER_TYPE".equals(currentEntry.getType()))
						{
							recordNewMailbox(currentUserPath, currentEntry);
						}
					}
					catch (Exception e)
					{
						String message = e.getMessage();
						if (localCopy)
						{
							message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
						}
						event.fireLogWarnEvent(message);
						continue;
					}
					// Folders are keyed by their own path; the recursion passes null so every
					// entry below is also new.
					newFiles.put(currentPath, currentEntry.getId());
					++newFolderCount;
					scanNewAndUpdatedFiles(null, currentChild);
				}
				else
				{
					// Linear search over the previous folders for one with the same path.
					for (FileEntry previousEntry : (Collection<FileEntry>)previousChildren)
					{
						if (!previousEntry.isFolder())
						{
							continue;
						}
						String previousPath = previousEntry.getPath();
						if (previousEntry.getPath().equals(currentPath))
						{
							// A matched user folder whose path contains the current user path
							// marks that path visited, which stops both record methods from
							// recording it later.
							if (currentParent != null &&
							"USER_TYPE".equals(previousEntry.getType()) &&
							previousEntry.getPath().indexOf(currentUserPath) != -1)
							{
								visitedUserPaths.put(currentUserPath, "");
							}

							FileSet previousChild = new FileSetNode(previousFileSet.getBasePath(), previousPath, event);
							// Recurse pairwise so changes deeper in the tree are found; the match
							// means this folder is not new.
							scanNewAndUpdatedFiles(previousChild, currentChild);

							// folder already existed, so it is not new
							continue nextEntry;
						}
					}

					// No previous folder had this path, so it is handled exactly like the
					// no-previous case above.
					try
					{
						if ("USER_TYPE".equals(currentEntry.getType()))
						{
							recordNewMailbox(currentUserPath, currentEntry);
						}
					}
					catch (Exception e)
					{
						String message = e.getMessage();
						if (localCopy)
						{
							message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
						}
						event.fireLogWarnEvent(message);
						continue;
					}
					
					newFiles.put(currentPath, currentEntry.getId());
					++newFolderCount;
					scanNewAndUpdatedFiles(null, currentChild);
					
				} // else(previousChildren != null)
			}
			else
			{
				// Items are keyed by parent path, not their own path.
				String parentPath = currentEntry.getParentPath();
				String currentSubject = currentEntry.getSubject();

				if (previousChildren == null)
				{
					newFiles.put(parentPath, currentEntry.getId());
					++newFileCount;
					totalBytes += currentEntry.getSize();
				}
				else
				{
					// The first previous item with the same parent path and subject counts as the
					// match.
					for (FileEntry previousEntry : (Collection<FileEntry>)previousChildren)
					{
						if (previousEntry.isFile() &&
						(previousEntry.getParentPath().equals(parentPath) &&
						previousEntry.getSubject().equals(currentSubject)))
						{
							// skip, check for update

							if (!previousEntry.getType().equals("IPM.Note"))
							{
								// Old and new modified times are logged before the comparison,
								// whether or not they differ.
								BackupLogger.logDifference(new Long(previousEntry.getModifiedTime()).toString(), new Long(currentEntry.getModifiedTime()).toString());
								// Only a changed modified time marks an update, and the previous
								// hash, owner, ACL and checksum are carried onto the current
								// entry. Matched IPM.Note items are never reported as updated.
								if (previousEntry.getModifiedTime() != currentEntry.getModifiedTime())
								{
									currentEntry.setHash(previousEntry.getHash());
									currentEntry.setOwner(previousEntry.getOwner());
									currentEntry.setAcl(previousEntry.getAcl());
									currentEntry.setChecksum(previousEntry.getChecksum());

									updatedFiles.put(parentPath, currentEntry.getId());
									++updatedFileCount;
									totalBytes += currentEntry.getSize();
								}
							}
							// Matched items are never counted as new, whether updated or
							// unchanged.
							continue nextEntry;
						}
					}

					
					// No previous item matched, so the item is new and its size is added to
					// totalBytes.
					newFiles.put(parentPath, currentEntry.getId());
					++newFileCount;
					totalBytes += currentEntry.getSize();
				}
			} // end if file or folder check
		}

		return;
	}

	/**
	 * Mirrors the new-file scan over the previous tree. Returns false when a missing folder lies
	 * on an empty network drive, leaving the rest of that level unscanned; otherwise true,
	 * including after a stop request.
	 */
	protected final boolean scanDeletedFiles(FileSet previousFileSet,
	FileSet currentFileSet)
	throws IOException
	{
		if (stopRequested)
		{
			return true;
		}

		// periodically force garbage collection
		if ((++scanCounter & 63) == 0)
		{
			System.gc();
			System.runFinalization();
		}

		Collection previousChildren = previousFileSet.getEntries();
		// A null current set means every previous entry below this point is deleted.
		Collection currentChildren = currentFileSet == null || previousChildren.isEmpty() ? null : currentFileSet.getEntries();

		for (FileEntry previousEntry : (Collection<FileEntry>)previousChildren)
		{
			if (previousEntry.isFolder())
			{
				FileSetNode previousChild = new FileSetNode(previousFileSet.getBasePath(), previousEntry.getPath(), event);
				String previousPath = previousEntry.getPath();
				if (currentChildren == null)
				{
					File f = new File(previousPath);
					// A folder that is missing because its network or mapped drive is empty is
					// treated as an unreachable drive, not a deletion: a warning goes to the local
					// and server logs and the scan of this level ends.
					if ((driveChecker.isNetworkPath(previousPath) || driveChecker.isMappedPath(previousPath) || driveChecker.isNetworkFile(f)) && isEmptyNetworkDrive(previousPath) && !f.exists())
					{
						String message = resources.getString("BS_SKIPPING_EMPTY_NETWORK_DRIVE", previousPath);
						if (localCopy)
						{
							message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
						}
						event.fireLogWarnEvent(message);
						event.fireLogServerWarnEvent(message);
						return false;
					}
					else
					{
						File previousParent = f.getParentFile();
						if (previousParent != null && "USER_TYPE".equals(previousEntry.getType()))
						{
							// The folder's own path is passed as the user path, so visited user
							// folders are skipped.
							recordDeletedMailbox(previousPath, previousEntry);
						}

						// Children are recorded as deleted before the folder itself.
						scanDeletedFiles(previousChild, null);
						deletedFiles.put(previousPath, previousEntry.getId());
						++deletedFolderCount;
					}
				}
				else
				{
					boolean isDeletedFile = true;

					// Folders match on exact path; a match recurses pairwise instead of recording
					// a deletion.
					for (FileEntry currentEntry : (Collection<FileEntry>)currentChildren)
					{
						if (!currentEntry.isFolder())
						{
							continue;
						}
						String currentPath = currentEntry.getPath();
						if (previousEntry.getPath().equals(currentPath))
						{
							FolderFileSet currentChild = new FolderFileSet(currentFileSet.getBasePath(), currentPath, event);

							isDeletedFile = false;
							scanDeletedFiles(previousChild,
							currentChild);

							break;
						}
					}

					if (isDeletedFile)
					{
						File f = new File(previousPath);
						// Same empty-network-drive check as in the no-current case above.
						if ((driveChecker.isNetworkPath(previousPath) || driveChecker.isMappedPath(previousPath) || driveChecker.isNetworkFile(f)) && isEmptyNetworkDrive(previousPath) && !f.exists())
						{
							String message = resources.getString("BS_SKIPPING_EMPTY_NETWORK_DRIVE", previousPath);
							if (localCopy)
							{
								message = resources.getString("BS_GENERAL_MSG", resources.getString("BS_LOCAL_COPY"), message);
							}
							event.fireLogWarnEvent(message);
							event.fireLogServerWarnEvent(message);
							return false;
						}
						else
						{
							File previousParent = f.getParentFile();
							if (previousParent != null && "USER_TYPE".equals(previousEntry.getType()))
							{
								recordDeletedMailbox(previousPath, previousEntry);
							}
							scanDeletedFiles(previousChild, null);
							deletedFiles.put(previousPath, previousEntry.getId());
							++deletedFolderCount;
						}
					}
				}
			}
			else
			{
				// Deletions are keyed by parent path, as in the new-file scan.
				String parentPath = previousEntry.getParentPath();
				boolean isDeletedFile = true;

				if (currentChildren == null)
				{
					// With no current set, every previous item is deleted once isLocalOnly allows
					// it.
					if (isLocalOnly())
					{
						deletedFiles.put(parentPath, previousEntry.getId());
						++deletedFileCount;
					}
				}
				else
				{
					for (FileEntry currentEntry : (Collection<FileEntry>)currentChildren)
					{
						// As in the new-file scan, items match on parent path plus subject.
						if (currentEntry.isFile() &&
						(currentEntry.getParentPath().equals(parentPath) &&
						currentEntry.getSubject().equals(previousEntry.getSubject())))
						{
							// skip

							isDeletedFile = false;
							break;
						}
					}

					// No current item matched, so the previous item is recorded as deleted.
					if (isDeletedFile)
					{
						if (isLocalOnly())
						{
							deletedFiles.put(parentPath, previousEntry.getId());
							++deletedFileCount;
						}
					}
				}
			} // end if file or folder check
		}

		return true;
	}

	protected final boolean isLocalOnly()
	{
		// Always true, so deleted items are always recorded; the method is final.
		return true;
	}

	/**
	 * Does nothing for an empty user path or for an entry whose user path does not start with it.
	 * For "users/box1" the key is "box1". Throws when the quota is below zero, which the caller
	 * logs as a warning before skipping the folder.
	 */
	private final void recordNewMailbox(String currentUserPath, FileEntry currentEntry) throws Exception
	{
		if ("".equals(currentUserPath))
		{
			return;
		}

		if (currentEntry.getUserPath().startsWith(currentUserPath))
		{
			if (visitedUserPaths.containsKey(currentUserPath))
			{
				return;
			}

			if (remainingMailboxQuota < 0)
			{
				throw new Exception(resources.getString("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", currentUserPath));
			}
			else
			{
				newMailboxes.put( new File(currentUserPath).getName(), currentEntry.getDisplayName());
			}
		}
	}

	private final void recordDeletedMailbox(String previousUserPath, FileEntry previousEntry) 
	{
		if ("".equals(previousUserPath))
		{
			return;
		}

		// Paths that exist in both trees are never reported as deleted mailboxes.
		if (visitedUserPaths.containsKey(previousUserPath))
		{
			return;
		}

		deletedMailboxes.put( new File(previousUserPath).getName(), previousEntry.getDisplayName());
	}

	/**
	 * Builds a new list of the map's values, casting each to String, and sorts it with
	 * sortComparator; the keys are dropped. An empty map gives an empty list.
	 */
	public final ArrayList sortedValues(HashMap theHashMap)
	{
		ArrayList outputValues = new ArrayList(theHashMap.size());
		for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)theHashMap.entrySet())
		{
			outputValues.add((String)entry.getValue());
		}


		Collections.sort(outputValues, sortComparator);
		return outputValues;
	}
}
