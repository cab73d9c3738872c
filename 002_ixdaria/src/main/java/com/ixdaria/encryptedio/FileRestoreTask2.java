/*
 * Restores one backed-up entry, which may be a file, a directory or a link, to a local target
 * path. restore() either indexes the existing target and then calls restoreEntry, or hands the
 * entry to a post-restore sync task; restoreEntry then dispatches on link type and file type. For
 * files, restoreDelta rebuilds the content from the version list. When delta versions exist, the
 * full version goes to a temp file and the deltas are merged by tasks run through manager.logger;
 * otherwise the full version is written straight to the target. The shared RestoreContext carries
 * the UI, messages, stop flag and overwrite mode, and confirmOverwrite can change that mode for
 * later entries. Checked exceptions escape as unchecked ones through rethrow.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.ByteUtil2;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

public class FileRestoreTask2 
implements RestoreConstants
{
	/**
	 * Shared restore context: UI logging, message lookup, overwrite settings, the stop flag and
	 * the task runner used to execute sub-tasks.
	 */
	protected RestoreContext manager;
	protected BackupEntry backupEntry;
	/**
	 * Destination of this entry. restoreDelta may replace it with a path that has its parent
	 * directory removed, so read it through getTarget after that point.
	 */
	protected File target;
	/**
	 * Set by openOutputStream only when no delta tasks are queued; it records the temp file that
	 * stream writes to.
	 */
	private File tmpFile;
	
	protected String jobName;
	/**
	 * Holds delta files for a single backup path, named after that path; restoreDelta discards it
	 * when the entry's path differs.
	 */
	protected NamedList deltaCache;
	/**
	 * Delta or incremental versions collected by restoreDelta. openOutputStream checks this list,
	 * so it must be filled before a stream is opened.
	 */
	protected ArrayList deltaTasks = new ArrayList();
	/**
	 * Optional indexes. restoreEntry deletes this entry's key from preIndex, and preRestore
	 * records existing target paths in postIndex; a null index skips that step.
	 */
	private BackupFileBdb preIndex;
	private BackupFileBdb postIndex;
	private String altTarget = null;

	/**
	 * Stays empty, and fileId stays null, when the constructor receives a null entry.
	 */
	private String owner = "";
	private String fileId;
	
	public FileRestoreTask2(RestoreContext manager, BackupEntry entry, File target, String jobName)
	{
		this(manager, entry, target, jobName, null, null);
	}
	
	public FileRestoreTask2(RestoreContext manager, BackupEntry entry, File target, 
	                        String jobName, BackupFileBdb preIndex, BackupFileBdb postIndex)
	{
		this.manager  = manager;
		this.backupEntry = entry;
		this.target   = target;
		this.jobName  = jobName;
		this.preIndex  = preIndex;
		this.postIndex = postIndex;
		
		if (entry != null)
		{
			this.owner = entry.getOwner();
			this.fileId = entry.getPath();	
		}
		
		// Runs last so the hook sees every field set here; being called during superclass
		// construction, it runs before any subclass field initializers.
		onInit();
	}

	public static Date parseEntryDate(BackupEntry entry)
	{
		// The stored time takes one of two forms: a 17-digit number made of yyyyMMddHHmmssSSS
		// digits, or plain epoch milliseconds. Anything above the threshold is parsed as the digit
		// form; current epoch millisecond values have only 13 digits and stay below it.
		String sDate = String.valueOf(entry.getModifiedTime());
		long detailModifyTime = Long.parseLong(sDate);

		if (detailModifyTime > 19700000000000000L)
		{
			return DateFormatter.parse(sDate, "yyyyMMddHHmmssSSS");	
		}
		else
		{
			return new Date(detailModifyTime);		
		}
	}		
	
	public static Date parseFileDate(File f)
	{
		// Uses the same two-form rule as parseEntryDate, applied to the value FileOps reports for
		// the file.
		String sDate = String.valueOf(FileOps.getLastModified(f));
		long detailModifyTime = Long.parseLong(sDate);
		
		if (detailModifyTime > 19700000000000000L)
		{
			return DateFormatter.parse(sDate, "yyyyMMddHHmmssSSS");	
		}
		else
		{
			return new Date(detailModifyTime);		
		}
	}		

	public File getRestoreTmpFile()
	{
		File parent   = target.getParentFile();
		String name	  = target.getName();

		// The temp name depends only on the target's simple name, hashed with CRC32 over its
		// default-charset bytes. For example, a name that hashes to 1a2b3c4d gives
		// "_restore_1a2b3c4d.tmp" next to the target, so two names with equal CRCs in one folder
		// share a temp file.
		CRC32 checksum = new CRC32();
		checksum.update(name.getBytes());

		String hash  = Long.toHexString(checksum.getValue());
		String tmp   = "_restore_" + hash + ".tmp";
		return new File(parent, tmp);
	}

	public static File getRestoreFile(String sRestoreFileName, String sSelectFromDir, String sToDir)
	{
		return new File(resolveRestorePath(sRestoreFileName, sSelectFromDir, sToDir));
	}

	public static String resolveRestorePath(String sRestoreFileName, String sSelectFromDir, String sToDir)
	{
		// Because this starts empty, any non-empty sToDir takes the second branch below.
		String sRestoreSelected = "";
		ObcLog.debug("Restoring  sSelectFromDir", sRestoreSelected);
		
		// On a backslash-separator platform, forward slashes are converted so the prefix and
		// separator checks below see a single separator kind.
		if (File.separator.equals("\\") && (sRestoreFileName.indexOf("/") != -1))
		{
			sRestoreFileName = StringUtil.replace(sRestoreFileName, "/", "\\");
			sRestoreSelected = StringUtil.replace(sRestoreSelected, "/", "\\");
			ObcLog.debug("SystemInfo.IS_WINDOWS && (sRestoreFileName.indexOf(/) != -1)", "");
			ObcLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			ObcLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
		}
		
		// An empty destination means restore in place: the backup path is returned unchanged.
		if("".equals(sToDir))
		{
			ObcLog.debug("\"\".equals(sRestoreSelected) && \"\".equals(fRestoreToDir.getPath()", "");
			return sRestoreFileName;
		}
		else if("".equals(sRestoreSelected) && !("".equals(sToDir)))
		{ 
			if(AppConfig.IS_WINDOWS)
			{
				// Drive colons cannot appear inside a Windows path segment, so they become
				// underscores, and the leading separator is dropped so the path nests under
				// sToDir. On Windows, "C:\data\a.txt" with sToDir "D:\r" gives
				// "D:\r\C_\data\a.txt". On Unix, "/home/u/a.txt" with sToDir "/r" gives
				// "/r/home/u/a.txt".
				sRestoreFileName  = StringUtil.replace(sRestoreFileName , ":" , "_");
			}
			if(sRestoreFileName.startsWith("/") || sRestoreFileName.startsWith("\\"))
			{
				sRestoreFileName= sRestoreFileName.substring(1);
			}
			ObcLog.debug("\"\".equals(sRestoreSelected) && !\"\".equals(fRestoreToDir.getPath()", "");
			ObcLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			ObcLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
			return sToDir + File.separator + checkRelativePath(sRestoreFileName);
		}
		else if(!sRestoreFileName.startsWith(sRestoreSelected))
		{ 
			if(AppConfig.IS_WINDOWS)
			{
				sRestoreFileName  = StringUtil.replace(sRestoreFileName , ":" , "_");
			}
			if(sRestoreFileName.startsWith("/") || sRestoreFileName.startsWith("\\"))
			{
				sRestoreFileName= sRestoreFileName.substring(1);
			}
			ObcLog.debug("!sRestoreFileName.startsWith(sRestoreSelected)", "");
			ObcLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			ObcLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
			return sToDir + File.separator + checkRelativePath(sRestoreFileName);
		}
		else if(sRestoreFileName.equals(sRestoreSelected))
		{
			ObcLog.debug("sRestoreFileName.equals(sRestoreSelected)", "");
			ObcLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			ObcLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
			return sToDir + File.separator + checkRelativePath(FileOps.normalizePath(sRestoreSelected));
		}
		else
		{
			// Keeps the part after the selected prefix, minus one leading separator, so that part
			// alone is placed under sToDir.
			String sRelativePath = sRestoreFileName.substring(sRestoreSelected.length());
			if(sRelativePath.startsWith("/") || sRelativePath.startsWith("\\"))
			{
				sRelativePath= sRelativePath.substring(1);
			}
			ObcLog.debug("sRelativePath.startsWith(/) || sRelativePath.startsWith(\\)", "");
			ObcLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			ObcLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
			return sToDir + File.separator + checkRelativePath(sRelativePath);
		}
	}

	private static String checkRelativePath(String sRelativePath)
	{
		// Both separator kinds are split on, and only whole ".." segments are refused: "a/../b"
		// throws, while "a..b" passes. The IOException escapes unchecked through rethrow.
		String[] segments = sRelativePath.replace(File.separatorChar, '/').split("/");
		for (int i = 0; i < segments.length; i++)
		{
			if ("..".equals(segments[i]))
			{
				throw rethrow(new IOException("[FileRestoreTask2.resolveRestorePath] Path outside restore destination: " + sRelativePath));
			}
		}
		return sRelativePath;
	}
	
	public void restore() throws RestoreException, InterruptedException
	{
		// An unchanged entry is always fully restored. A changed entry is handed to
		// PostRestoreFileTask when it qualifies for sync, and is fully restored otherwise.
		if (!backupEntry.isChanged())
		{
			preRestore();
			restoreEntry();
		}
		else
		{
			if (PostRestoreFileTask.isEligibleForSync(manager, backupEntry))
			{
				postRestore();
			}
			else
			{
				preRestore();
				restoreEntry();
			}
		}
	}
	
	public RestoreFileTask2 newRestoreTask(FileEntry entry, File temp, File target, String jobName, boolean full, boolean overwrite)
	{
		return new RestoreFileTask2(manager, entry, this, temp, target, jobName, full, overwrite);
	}
	
	protected void preRestore()
	{
		// Without a post index there is nothing to record, so the target is not scanned.
		if (postIndex==null) return;
		
		FolderIterator iter = null;
		try
		{
			// Walks everything under the target and stores each normalized path with an empty
			// record in postIndex. Any failure becomes an unchecked IOException, and the iterator
			// is closed either way.
			iter = FolderIterator.getInstance(target.getAbsolutePath(), manager.context.isApplet());
			while (iter.hasNext())
			{
				String path = (String)iter.next();
				
				// and get their index entries
				String relPath = FileOps.normalizePath(path);
				FileKey key = new FileKey(relPath);
				
				FileRecord tmpRec = new FileRecord("");

				// add it to temp index
				postIndex.put(key, tmpRec);
			}
		}
		catch (Throwable t)
		{
			String msg = "[RestoreFileSet.preRestore] Unexpected error. "+t.getMessage();
			IOException ioe = new IOException(msg);
			ioe.initCause(t);
			throw rethrow(ioe);
		}
		finally
		{
			if (iter != null)
			{
				iter.close();
			}
		}
	}	

	protected void postRestore()
	{
		try
		{
			PostRestoreFileTask fileTask;
			// The negated overwriteAll flag is passed so the sync task respects the user's choice
			// not to overwrite everything.
			fileTask = new PostRestoreFileTask(manager, this,
			                                   backupEntry, jobName, target, !manager.overwriteAll, postIndex);
			manager.logger.execute(fileTask, "[PostRestoreFileTask] "+jobName);
		}
		catch (Throwable t)
		{
			String msg = "[RestoreFileSet.postRestore] Unexpected error. "+t.getMessage();
			IOException ioe = new IOException(msg);
			ioe.initCause(t);
			throw rethrow(ioe);
		}
	}
	
	protected void createDir(FileEntry entry)
	{
		manager.ui.logInfo(manager.messages.getMessage("RESTORE_MGR_CREATE_DIR", target.getAbsolutePath()));
		manager.ui.logDetail(manager.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
											  manager.messages.getMessage(manager.downloadingKey)), getJobNameRaw(), 0);

		FileOps.mkdirs(target, true);
		// The entry's last-modified value must be a numeric string; parseLong throws on anything
		// else.
		FileOps.setLastModified(target, Long.parseLong(entry.getLastModified()));
	}
	
	protected boolean dirExists(FileEntry entry)
	{
		return FileOps.exists(target);
	}

	public OutputStream openOutputStream()
	throws IOException
	{
		// With no delta versions, bytes go to the hashed temp file; once deltas are queued, the
		// stream writes directly to the target.
		if (deltaTasks.size() == 0) // Output to temp file
		{
			tmpFile = getRestoreTmpFile();
			
			return RestoreOutputStream.open(tmpFile.getAbsolutePath());			
		}
		else
		{
			return RestoreOutputStream.open(target.getAbsolutePath());			
		}
	}
	
	protected void restoreEntry()
	throws RestoreException, InterruptedException
	{
		// Removing this entry's key from preIndex marks it as handled, so the same path is not
		// processed again from that index.
		if (preIndex!=null)
		{
			String sRelPath = FileOps.normalizePath(backupEntry.getPath());
			FileKey key = new FileKey(sRelPath);
			FileRecord preRec = preIndex.get(key);

			if (preRec != null)
			{
				preIndex.delete(key);			
			}
		}

		// Links are checked first, so a link entry is never treated as a directory or a file. The
		// file type "T" selects directory handling.
		if (BackupFile.isLink(backupEntry.getLinkType()))
			restoreSymlink(backupEntry, manager.backupSet, target, getJobNameRaw());
		else if ("T".equals(backupEntry.getFileType()))
			restoreDir();
		else
			restoreFile();
	}
	
	protected void restoreFile()
	throws RestoreException, InterruptedException
	{
		// check overwrite 
		if (FileOps.exists(target))
		{
			Date entryDate = parseEntryDate(backupEntry);
			Date fileDate  = parseFileDate(target);

			String sTarget = target.getAbsolutePath();
			com.ixdaria.ani.util.FileEntry fileObjTgtPathBR = FileOps.getFileSystemObject(sTarget, false);
			byte linkType = 1;
			if (fileObjTgtPathBR != null)
				linkType = fileObjTgtPathBR.getLinkType();
			if (linkType != 2)
			{
				String sMsg = manager.messages.getMessage("FILE_EXIST_WITH_DIFF_TYPE", sTarget);
				manager.ui.logError(sMsg);
				manager.ui.logDetail(sMsg, sTarget, -1);
				return ;
			}

			// The existing file counts as identical only when both the modified time in
			// milliseconds and the byte length equal the backup's values.
			boolean sameFile = ((fileDate.getTime() == entryDate.getTime())
								&& (target.length() == backupEntry.getFileSize()));

			if (sameFile == true) { // already same
				String sUpdateType = backupEntry.getUpdateType();
				// For an identical file, only the permissions are reapplied, and only when
				// overwriteAll is set and the entry has an update type; otherwise the file is just
				// reported as already the same.
				if(manager.overwriteAll == true && sUpdateType != null && !"".equals(sUpdateType)) {
                    // if overwrite all and need to udpate permission
					LinkRestoreInfo lri = new LinkRestoreInfo(backupEntry.getPath(), 
						target.getAbsolutePath(), backupEntry.getUpdateType());
                      
                    // bTouchSymlink is false since only handle file here
					boolean bTouchSymlink = false;
			
				    RestoreFileTask2.applyPermissions(manager, lri, false,
													   backupEntry.getStoredSize(), bTouchSymlink, true);
				}
				else {	
                   String sMsg = manager.messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", 
													target.getAbsolutePath());
				   manager.ui.logInfo(sMsg);
				   manager.ui.logDetail(sMsg, "", -1);
				}
				return ;
			}

			// not same file, lets check if user want to overwrite
			if (confirmOverwrite(target.getAbsolutePath(), backupEntry.getStoredSize()) == false)
			{
				return ;
			}
		}
		
		restoreDelta();
	}
	
	protected void restoreDelta()
	throws RestoreException, InterruptedException
	{	
		// The target is adjusted before the delta cache and the temp paths are derived from it.
		if (ShadowProtectBackupSet.matchesSelectedVolume(manager.session.getBackupSet(), target))
			target = ShadowProtectBackupSet.removeParentDirectory(target);
		
		// A cache built for a different backup path is cleared first, which also deletes its files
		// on disk.
		if(deltaCache != null && !deltaCache.getName().equals(backupEntry.getPath()))
		{
			clearDeltaCache();
		}
		
		if (deltaCache == null)
		{
			deltaCache = new NamedList(backupEntry.getPath());
		}
		
		FileEntry fullBackupEntry = null;
		ArrayList entries = backupEntry.getVersions();
		File targetParent = target.getParentFile();
		
		manager.ui.setCurrentSize(new Long(backupEntry.getStoredSize()));			
		
		File tempFile = null;
		manager.ui.logInfo(manager.messages.getMessage(manager.bsRestoreFileKey, getTargetPath(), 
			          ByteUtil2.formatSize(backupEntry.getStoredSize(), 2)));
								   
		manager.ui.logDetail(manager.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", manager.messages.getMessage(manager.downloadingKey)), getTargetPath(), 0);
		
		// Check if the version sequence is valid
		if (!isDeltaChainValid(entries))
		{
			String sMsg = manager.messages.getMessage("DELTA_CORRUPT");
			String sBrkMsg = manager.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", sMsg, getTargetPath());
			manager.ui.logError(sBrkMsg);
			manager.ui.logDetail(sMsg, getTargetPath(), -1);
			return ;			
		}
		
		int virtualFullSize = 0;
		FileOps.ensureDir(targetParent);
		// Each version whose type is neither "D" nor "I" counts as a full version, and if there
		// are several the last one wins along with its job-specific temp file. "D" and "I"
		// versions are appended to deltaTasks in list order.
		for(int i=0; i<entries.size(); i++)
		{
			if (manager.stopRequested)
				throw new RestoreException(manager.messages.getMessage("USER_INTERRUPTED"));
			
			FileEntry entry = (FileEntry)entries.get(i);

			// full backup
			if (!"D".equals(entry.getType()) && !"I".equals(entry.getType()))
			{
				fullBackupEntry = entry;
				tempFile = getDeltaTmpFile(entry.getBackupJob());
			}
			else
			{
				deltaTasks.add(entry);
			}
		}
		
		// With no full version there is no base to apply deltas to, so the entry is reported as
		// corrupt.
		if(fullBackupEntry == null)
		{
			String sMsg = manager.messages.getMessage("DELTA_CORRUPT");
			String sBrkMsg = manager.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", sMsg, getTargetPath());
			manager.ui.logError(sBrkMsg);
			manager.ui.logDetail(sMsg, getTargetPath(), -1);
			return ;				
		}

		if (deltaTasks.size() != 0)
		{
			new DeltaEventSource();
			// The full version is restored into tempFile with a null final target, because the
			// merge task builds the real file from that base plus the collected deltas.
			RestoreFileTask fullTask = new RestoreFileTask(
											manager, this, fullBackupEntry, 
											tempFile, null, true, true);

			fullTask.restore();
			DeltaFileCollector collector = 
				new DeltaFileCollector(manager, this, deltaTasks, deltaCache, jobName);

			ArrayList deltaFiles = collector.getDeltaFiles();

			// wait for a pending restore task of this job, at most 5 times
			for(int i = 0; i < 5; i++)
			{
				if (hasPendingTask())
				{
					i = 5;
				}
				else
				{
					Thread.sleep(5000);
				}
			}
			
			MergeRestoreTask mergeTask = 
				new MergeRestoreTask(manager, this, 
									deltaFiles, tempFile, jobName);
			
			manager.logger.execute(mergeTask, "[MergeDeltaTask] "+jobName);
			
			if (manager.stopRequested)
				throw new RestoreException(manager.messages.getMessage("USER_INTERRUPTED"));								
		}
		else
		{
			if (manager.stopRequested)
				throw new RestoreException(manager.messages.getMessage("USER_INTERRUPTED"));						

			// When the backup set matches the target, no temp file is used and the full task
			// writes straight to the target.
			if (BackupSetMatcher.matches(manager.session.getBackupSet(), target))
				tempFile = null;

			RestoreFileTask fullTask = 
				new RestoreFileTask(manager, this, fullBackupEntry, 
									tempFile, target, false, !manager.overwriteAll);
			
			fullTask.restore();						
		}
		
		// After restore work
		postRestore();
	}	
	
	public BackupEntry getBackupEntry()
	{
		return backupEntry ;
	}
	public String getJobName()
	{
		return jobName;
	}
	public File getTarget()
	{
		return target;
	}
	
	protected void restoreDir() throws RestoreException
	{
		// An invalid entry is skipped silently.
		if (!backupEntry.isValid())
		{
			return ;
		}
		
		ArrayList entries = backupEntry.getVersions();
		
		for (int i=0; i<entries.size(); i++)
		{
			if (manager.stopRequested)
				throw new RestoreException(manager.messages.getMessage("USER_INTERRUPTED"));	
			
			FileEntry entry = (FileEntry)entries.get(i);
			// Processing stops at the first version whose path the backup set excludes, so later
			// versions are not handled either.
			if (!manager.backupSet.isIncluded(entry.getFullPath()))
			{
				return ;
			}
			
			if (dirExists(entry))
			{
				String sTarget = target.getAbsolutePath();
				com.ixdaria.ani.util.FileEntry fileObjTgtPathBR = FileOps.getFileSystemObject(sTarget, false);
				byte linkType = 1;
				if (fileObjTgtPathBR != null)
					linkType = fileObjTgtPathBR.getLinkType();
				// An existing target is accepted only when its link type reads 0; with a null
				// lookup the value 1 is used, which is rejected.
				if (linkType != 0)
				{
					String sMsg = manager.messages.getMessage("FILE_EXIST_WITH_DIFF_TYPE", getTargetPath());
					manager.ui.logError(sMsg);
					manager.ui.logDetail(sMsg, sTarget, -1);
					return ;
				}
			}
			else
			{
				ObcLog.trace("RestoreFileBackupSet", "createDir mkdirs", target.getAbsolutePath());
				createDir(entry);
			}			
		}	
	}

	/**
	 * Restores a link entry to the given target.
	 * @param sJobName This is the jobName
	 */
	private void restoreSymlink(BackupEntry entry, RestoreFileSet fileSet, File target, String sJobName)
	{
		try
		{
			// Links are skipped in applet mode and for link types that isLinkTypeEnabled rejects
			// on this platform; progress is then reported with -1 values.
			if (manager.context.isApplet())
			{
				String sMsg = manager.messages.getMessage("APPLET_RESTORE_SKIP_LINK_MSG", sJobName);
				manager.ui.logWarning(sMsg);
				manager.ui.logDetail(sMsg, "", -1);
				manager.ui.updateProgress(new Long(-1),new Long(-1),new Long(-1));
				return ;
			}
			else if (!isLinkTypeEnabled(entry.getLinkType()))
			{
				String sMsg = manager.messages.getMessage("LINK_INVALID_PLATFORM_MSG", sJobName);
				manager.ui.logInfo(sMsg);
				manager.ui.logDetail(sMsg, "", -1);
				manager.ui.updateProgress(new Long(-1),new Long(-1),new Long(-1));
				return ;
			}

			String sUpdateType = entry.getUpdateType();

			// For link types 49 and 34, any existing target is deleted and the link is recreated
			// directly, with no comparison or overwrite prompt.
			if (entry.getLinkType() == 49 || entry.getLinkType() == 34)
			{
				if (FileOps.exists(target))
				{
					FileOps.delete(target);
				}
				manager.ui.logInfo(manager.messages.getMessage("RESTORE_MGR_CREATE_LINK", target.getAbsolutePath()));
				manager.ui.logDetail((manager.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", manager.messages.getMessage("RESTORE_MGR_CREATE_LINK", target.getAbsolutePath()))),
										  target.getAbsolutePath(), 0);
				FileOps.createLink(entry.getLinkType(), target.getAbsolutePath());							

				if (sUpdateType != null && !"".equals(sUpdateType))
				{
					return ;
				}
				return ;
			}
			// for link, overwrite business logic, permission, file size, date

			// check overwrite 
			boolean sameLink = false;
			if (FileOps.exists(target))
			{
				String sTarget = target.getAbsolutePath();
				com.ixdaria.ani.util.FileEntry fileObjTgtPathBR = FileOps.getFileSystemObject(sTarget, false);
				byte linkType = 1;
				if (fileObjTgtPathBR != null)
					linkType = fileObjTgtPathBR.getLinkType();
				// An existing object whose link type differs from the backup's is left in place
				// and reported as an error.
				if (linkType != entry.getLinkType())
				{
					String sMsg = manager.messages.getMessage("FILE_EXIST_WITH_DIFF_TYPE", sTarget);
					manager.ui.logError(sMsg);
					manager.ui.logDetail(sMsg, sTarget, -1);
					return ;
				}

				// check link target if not special
				if (fileObjTgtPathBR == null || fileObjTgtPathBR.FileSystemObjectTargetPath() == null)
				{
					sameLink = false;
				}
				else {
					String sLinkTarget = fileObjTgtPathBR.FileSystemObjectTargetPath();
					if (sLinkTarget != null)
					{
						// When restoring to an alternate path, the existing link is compared
						// against altTarget, so setAltTarget must be called beforehand for that
						// mode.
						sameLink = sLinkTarget.equals(manager.restoreToAlternatePath ? altTarget : entry.getLinkTarget());
					}
					else
					{
						sameLink = false;
					}
				}
					
				if (!sameLink)
				{
					// delete target
					if (!confirmOverwrite(target.getAbsolutePath(), entry.getStoredSize()))
					{
						return ;
					}
					target.delete();
					sameLink = false;
				}
			}

			try {
				// A missing link target only produces an informational message, and the link is
				// still restored. Runtime errors raised during this check are ignored.
				if (!manager.skipLinkTargetCheck) {
					String sLinkTarget = entry.getLinkTarget();
					if(!"".equals(sLinkTarget)
							&& !FileOps.exists(new File(sLinkTarget)))
					{
						String sMsg = manager.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
								manager.messages.getMessage("SKIP_LINK_TARGET_MSG"));
						manager.ui.logInfo(manager.messages.getMessage("BS_GENERAL_MSG",
								sMsg, sJobName + " -> " +sLinkTarget));
						manager.ui.logDetail(sMsg, sJobName + " -> " +sLinkTarget, -1);
					}
				}
			}
			catch (RuntimeException e) { /* ignored */ }

			// if same file and user want to skip restore for same file
			if (FileOps.exists(target) && sameLink)
			{
				// An identical link is only reported, unless it has an update type and either
				// updateExistingLinks or overwriteAll is set. In that case only its modified time
				// is refreshed.
				if (sUpdateType == null || "".equals(sUpdateType)
											|| (!BackupContext.updateExistingLinks && manager.overwriteAll == false))
				{
					String sMsg = manager.messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG",
														  target.getAbsolutePath());
					manager.ui.logInfo(sMsg);
					manager.ui.logDetail(sMsg, "", -1);					
					manager.ui.updateProgress(new Long(-1),new Long(-1),new Long(-1));
					return ;					
				}
				
				FileOps.setLastModified(target, parseEntryDate(entry).getTime());    
				
				return ;
			}
			File parent = target.getParentFile();
			File newFile = target;
			// If the target still exists, the link is first built under a temp name in the same
			// folder. For example, "a.lnk" with restoreName "R1" becomes "_a.lnkR1.tmp".
			if (target.exists()) 
			{
				newFile = new File(parent, "_" + target.getName() + manager.restoreName + ".tmp");
			}
			
			String tmpFile = newFile.getAbsolutePath();
			manager.ui.logInfo(manager.messages.getMessage("RESTORE_MGR_CREATE_LINK", target.getAbsolutePath()));
			manager.ui.logDetail(manager.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
									  manager.messages.getMessage("RESTORE_MGR_CREATE_LINK",target.getAbsolutePath())),
									 target.getAbsolutePath(), 0);
			
			FileOps.mkdirs(parent, true);

			String symlinkTarget = entry.getLinkTarget();
			// In alternate-path mode, a non-null altTarget replaces the link target stored in the
			// backup.
			if(manager.restoreToAlternatePath && altTarget != null)
			{
				symlinkTarget = altTarget;
			}

			RestoreSymlinkTask symlinkTask = new RestoreSymlinkTask(
				entry.rawName, tmpFile, symlinkTarget, altTarget, manager, target, newFile, entry, sUpdateType);
			
			manager.logger.execute(symlinkTask, "[restore symlink : "+tmpFile+" -->"+symlinkTarget+"]");
		}
		catch (Exception e)
		{
			if (RestoreListCmd.debug) e.printStackTrace();
			throw rethrow(e);
		}
		catch (Throwable t)
		{
			if (RestoreListCmd.debug) t.printStackTrace();
			// A Throwable that is not an Exception is wrapped in an Exception whose message
			// includes its full stack trace text.
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			Exception e = new Exception(t.getClass().getName()+":"+t.getMessage()+"\n"+sw.toString());
			throw rethrow(e);
		}
	}

	private static boolean isLinkTypeEnabled(byte linkType)
	{
		boolean bIsEnabled;
		// Maps each supported link code to a platform flag from AppConfig; codes 17 and 18 need
		// Windows newer than the listed legacy versions, and any other code is disabled.
		if (linkType == 16)
		{
			bIsEnabled = AppConfig.SUPPORT_FILE_OBJECT_LINK; 
		}
		else if (linkType == 17 || linkType == 18)
		{
			bIsEnabled = AppConfig.IS_WINDOWS && !AppConfig.IS_WINDOWS_95 && !AppConfig.IS_WINDOWS_98
				&& !AppConfig.IS_WINDOWS_ME && !AppConfig.IS_WINDOWS_NT && !AppConfig.IS_WINDOWS_2000; 
		}
		else if (linkType == 49 || linkType == 50)
		{
			bIsEnabled = AppConfig.SUPPORT_FILE_LINK;
		}
		else if (linkType == 34 || linkType == 33)
		{
			bIsEnabled = AppConfig.SUPPORT_DIR_LINK;
		}
		else
		{
			bIsEnabled = false;
		}
	
		return bIsEnabled;
	}

	protected void clearDeltaCache()
	{
		// Requires a non-null cache. Each cached delta file is deleted from disk before the cache
		// is dropped.
		ArrayList c = deltaCache.getItems();
		for(int i=0; i<c.size(); i++)
		{
			FileOps.delete(((DeltaEntry)c.get(i)).getFile());
		}
		deltaCache = null;
	}
	
	public static void checkGzipError(Exception e)
	{
		String msg = e.getMessage();
		// Rethrows only gzip format errors, recognized either by exception type or by an
		// IOException message containing "NotInGZipFormat"; all other exceptions pass through
		// silently.
		if (e instanceof UtilException.NotInGZIPFormatException ||
		    (e instanceof IOException && msg != null && msg.indexOf("NotInGZipFormat")!=-1))
		{
			throw rethrow(e);
		}		
	}		

	// overwrite mode 2 means overwrite all, 4 means skip all
	protected boolean confirmOverwrite(String sFile, long nSize)
	throws RestoreException
	{
		// Mode 2 accepts every overwrite without asking, and mode 4 skips every one.
		if (manager.overwriteMode == 2)
		{
			return true;	
		}
		else
		if (manager.overwriteMode == 4)
		{
			abortRestore(sFile, backupEntry.getStoredSize(), backupEntry.getFileSize());
			return false;
		}
		else
		{
			int overwrite = askOverwrite(sFile);
			
			// Answer 1 accepts this file and 3 skips it. Answers 2 and 4 do the same but also
			// store mode 2 or 4, so later entries are not prompted. Any other answer, including -1
			// when there is no dialog, aborts the restore as a user interruption.
			if (overwrite == 1)
			{
				return true;	
			}
			else
			if (overwrite == 2)
			{
				manager.overwriteMode = 2;
				return true;	
			}
			else
			if (overwrite == 3)
			{
				abortRestore(sFile, backupEntry.getStoredSize(), backupEntry.getFileSize());
				return false;
			}
			else
			if (overwrite == 4)
			{
				manager.overwriteMode = 4;
				
				abortRestore(sFile, backupEntry.getStoredSize(), backupEntry.getFileSize());
				return false;
			}
			else
			{
				throw new RestoreException(manager.messages.getMessage("USER_INTERRUPTED"));	
			}
		}	
	}
	
	private int askOverwrite(String sFile)
	{
		String sTitle   = manager.messages.getMessage("CONFIRM_DIALOG_TITLE");
		String sMessage = manager.messages.getMessage("CONFIRM_FOUND_DUPLICATE");
		String sAsk     = manager.messages.getMessage("CONFIRM_ASK_OVERWRITE");
		return showConfirmDialog(-1, sTitle, sMessage, sFile, sAsk);
	}
	
	private int showConfirmDialog(int nOption, String sTitle, String sMessage, String sFile, String sAsk)
	{
		// Without a dialog this returns -1, which confirmOverwrite turns into a RestoreException.
		if (manager.CONFIRM_DIALOG == null)
		{
			return -1;
		}
		manager.CONFIRM_DIALOG.show(nOption, sTitle, sMessage, sFile, sAsk);
		return manager.CONFIRM_DIALOG.getResult();
	}

	boolean isDeltaChainValid(ArrayList entries)
	{
		boolean full = false;
		String prevJob = "";
		for (int i=0; i<entries.size(); i++)
		{
			FileEntry entry = (FileEntry)entries.get(i);
			// Each version after the first must name the previous version's full backup job as
			// either its in-backup job or its backup job. For example, if entry 0 has full job J1,
			// entry 1 passes only if one of its two job fields is J1.
			if (i!=0 &&
			    !prevJob.equals(entry.getInBackupJob()) &&
			    !prevJob.equals(entry.getBackupJob()))
			{
				return false;
			}
			
			prevJob = entry.getFullBackupJob();
			// At most one version may have the backup job "current" (case-insensitive); a second
			// one invalidates the chain. An empty list passes this check, but restoreDelta then
			// finds no full version.
			if ("Current".toLowerCase().equals(entry.getBackupJob().toLowerCase()))
			{
				if (full)
				{
					return false;
				}
				full=true;
			}
		}
		
		return true;
	}
	
	protected void onInit()
	{
		// sub-class can override
	}
	
	protected void abortRestore(String sFile, long nSize, long nTime)
	{
		String sMessage = manager.messages.getMessage("BS_GENERAL_MSG", manager.symbolMsg, sFile);
		manager.ui.logWarning(sMessage);
		manager.ui.logDetail(manager.symbolMsg, sFile, -1);
		// Records the entry as skipped in the manager's counters; the size and time values are
		// passed through unchanged.
		manager.updateCounts(false, true, nSize, nTime);
	}

	public void execute()
	throws IOException {
		// Cached delta files are deleted before a fresh RestoreFileTask2 is built and its HTTP
		// client is initialized with the restore name.
		if (deltaCache != null)
		{
			clearDeltaCache();
		}
		RestoreFileTask2 task = new RestoreFileTask2(manager, this);
		task.initHttpClient(manager.restoreName);
	}
	
	public File getDeltaTmpFile(String jobName)
	{
		try
		{
			File parent   = target.getParentFile();
		
			CRC32 checksum = new CRC32();
			// Unlike getRestoreTmpFile, this hashes the UTF-16 bytes of the full backup path and
			// appends the job name, so each full version gets its own temp file. Every JVM must
			// support UTF-16, so the catch block below is not expected to run.
			checksum.update(backupEntry.getPath().getBytes("UTF-16"));
		
			String hash  = Long.toHexString(checksum.getValue());
			String tmp   = "_restore_" + hash + "_" + jobName + ".tmp";
			return new File(parent, tmp);
		}
		catch (UnsupportedEncodingException uee)
		{
			RuntimeException e = new RuntimeException("[RestoreFileSEt.getDeltaTmp] UnsupportedEncodingException");
			e.initCause(uee);
			throw e;
		}	
	}

	protected String getTargetPath()
	{
		return target.getAbsolutePath();
	}

	public String getJobNameRaw()
	{
		return jobName;
	}

	public void setAltTarget(String alternativeTarget)
	{
		// Null falls back to the entry's stored link target, so altTarget is non-null after any
		// call.
		altTarget = alternativeTarget != null ? alternativeTarget : backupEntry.getLinkTarget();
	}
	
	protected boolean hasPendingTask()
	{
		List pending = manager.logger.getAllTasks();
		
		for (Iterator i = pending.iterator(); i.hasNext(); )
		{
			Object next = i.next();
			
			// Counts only RestoreFileTask2 instances whose job name equals this job's;
			// restoreDelta uses this while waiting before it starts the merge.
			if (next instanceof RestoreFileTask2 &&
				((RestoreFileTask2)next).getJobName().equals(jobName))
			{
				return true; // found one!
			}
		}
		
		return false;
	}
	
	// Returns owner of the current file
	public String getOwner()
	{
		return this.owner;
	}

	public String getFileId()
	{
		return fileId;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to a type variable is unchecked, so T is inferred as RuntimeException at call
		// sites and checked exceptions escape without a throws clause. The declared return type
		// lets callers write "throw rethrow(e)" so the compiler knows control ends there.
		throw (T) thrown;
	}
}
