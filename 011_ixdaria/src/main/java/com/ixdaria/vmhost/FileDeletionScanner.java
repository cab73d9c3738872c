package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.ixdaria.afc.util.FileOps;

/**
 * Scans the entries of a backup set index and collects the files to delete according to the include and
 * exclude rules of the backup set
 * 
 *
 */
public class FileDeletionScanner implements BackupSetInterface
{
	/**
	 * A single counter numbers deleted and blocked records, directory entries included, across all
	 * recursion levels. It is never reset, so a second scan continues the sequence.
	 */
	private long sequenceNo = 0;
	private boolean completed;
	private String jobName;
	private String jobKey;
	private String targetPath;
	private String sourcePath;
	private NameFilter encryption;
	private List includeList;
	private List excludeList;
	private long offset;
	private long limit;
	private long pageNo;
	private long pageSize;
	private BackupSetBasic fileIndex ;
	private long deletedCount;
	private long blockedCount;
	private String blockReason = "";
	private Comparator pathComparator = new PathOrderComparator(this);

	/**
	 *  Constructor
	 */
	public FileDeletionScanner(String jobName, String jobKey, String setName, String targetPath, String sourcePath, List includeList, List excludeList,
            String encryptionMethod, String encryptionKey, String pwdVerification, String pwdSalt, Locale locale, String encryptionScheme, String offset, String limit, String pageNo, String pageSize, BackupSetBasic fileIndex,
            ClientContext context, ConfigBundle config, SessionContext session)
	{
		this.jobName = jobName;
		this.jobKey = jobKey;
		this.targetPath = targetPath;
		this.sourcePath = sourcePath;

		this.includeList = includeList;
		this.excludeList = excludeList;

		if ("F".equals(encryptionMethod))
			this.encryption = new NameFilter(true, encryptionKey, pwdVerification, pwdSalt, locale, encryptionScheme);
		else
			this.encryption = new NameFilter();

		// A null or empty offset means 0. Any other non-numeric text makes the constructor throw
		// NumberFormatException.
		if (offset == null || "".equals(offset))
			offset = "0";
		this.offset = Long.parseLong(offset);

		// -1 stands for no limit, and null or empty give the same result.
		if ((limit != null) && !"".equals(limit) && !"-1".equals(limit))
			this.limit = Long.parseLong(limit);
		else
			this.limit = -1;
		
		// Long.MIN_VALUE marks an absent page number or size.
		if (pageNo != null && !"".equals(pageNo))
			this.pageNo = Long.parseLong(pageNo);
		else
			this.pageNo = Long.MIN_VALUE;
		
		if (pageSize != null && !"".equals(pageSize))
			this.pageSize = Long.parseLong(pageSize);
		else
			this.pageSize = Long.MIN_VALUE;
	
		this.fileIndex = fileIndex;
		
		// Paging replaces offset and limit only when both values are given. Page 3 of size 50
		// gives offset 100 and limit 50. A negative size gives offset 0, with that negative size
		// as the limit.
		if (this.pageNo != Long.MIN_VALUE && this.pageSize != Long.MIN_VALUE)
		{
			if (this.pageSize < 0)
				this.offset = 0;
			else
				this.offset = (this.pageNo - 1) * this.pageSize;
			
			this.limit = this.pageSize;
		}
		
		completed = false;
		deletedCount = 0;
		blockedCount = 0;
	}

	/**
	 * Return the target path
	 * 
	 * @return targetPath
	 */
	public String getTargetPath()
	{
		return targetPath;
	}

	/**
	 * Return the source path
	 * 
	 * @return sourcePath
	 */
	public String getSourcePath()
	{
		return sourcePath;
	}
	
	/**
	 * Return include list of backup set
	 * 
	 * @return includeList
	 */
	public List getIncludeList()
	{
		return includeList;
	}

	/**
	 * Returns true if the file index has been scanned
	 * 
	 * @return boolean
	 */
	public boolean isCompleted()
	{
		return completed;
	}
	
	/**
	 * Indicate whether the file index has been scanned
	 * 
	 * @param completed the completed to set
	 */
	public void setCompleted(boolean completed)
	{
		this.completed = completed;
	}

	/**
	 * Clear the file index and mark this scan complete
	 * 
	 * @throws IOException if an I/O error occurs
	 */
	public void closeIndex() throws IOException
	{
		// completed is set only after deleteAll returns, so a failure leaves the scan incomplete.
		fileIndex.deleteAll();
		completed = true;
	}

	/**
	 * Scan the index entries to find the files to delete
	 * 
	 * @param scannedFiles - list of files that have been scanned
	 * @param deletedFiles - list of files marked as deleted
	 * @param blockedFiles - list of files that can't be deleted because of links
	 * @throws IOException - if an I/O error occurs
	 */
	public void scanTargetFiles(FileLists scannedFiles, ArrayList deletedFiles, ArrayList blockedFiles) throws IOException
	{
		// Starts at the root with both parent flags false.
		scanFiles("", scannedFiles, deletedFiles, blockedFiles, false, false);

		completed = true;
	}

	/**
	 * Internal generic method for scanning target files
	 * 
	 * @param path - the directory path to scan
	 * @param scannedFiles - list of files that have been scanned
	 * @param deletedFiles - list of files marked as deleted
	 * @param blockedFiles - list of files that can't be deleted because of links
	 * @param keptFlag - whether this directory is explicitly kept by rules, false if not
	 * @param ancestorKept - whether one of the descendents of this directory is named by the rules, false if not
	 * @throws IOException - if an I/O error occurs
	 */
	private void scanFiles(String path, FileLists scannedFiles, ArrayList deletedFiles, ArrayList blockedFiles, boolean keptFlag, boolean ancestorKept) throws IOException
	{
		// Every directory level is listed with the same offset and limit, so paging applies per
		// directory and not to the scan as a whole.
		Iterator it = fileIndex.pageFiles(path, encryption, offset, limit, "", false).getItems().iterator();
		// An interrupt ends the loop without an exception, and the caller still sets completed to
		// true.
		while (it.hasNext() && !Thread.currentThread().isInterrupted())
		{
			BackupFile file = (BackupFile)it.next();

			// Skip checksum files
			if (file.isChecksumPairFile() || file.isLinkChecksumFile())
				continue;

			String fileTypeList = file.getType();
			String fileJob = file.getBackupJob();
			String fileInBackupJob = file.getInBackupJob();
			String fileName = file.getFullPath();

			// If this file is a link without an entry of its own, use the entry of the type named by the link target
			if (file.isLinkFile())
			{
				BackupFile linkEntry = fileIndex.findBackupFile(fileInBackupJob, file.getFullPath(), fileTypeList, fileJob);
				if (linkEntry == null)
				{
					// Derive the type from the last character of the target name
					fileTypeList = file.getTarget().substring(file.getTarget().length() - 1);

					file = fileIndex.findBackupFile(fileInBackupJob, file.getFullPath(), fileTypeList, fileJob);
					if (file == null)
						continue;

					fileTypeList = file.getType();
				}
			}

			boolean newKeptFlag = isKeptByRules(file, includeList, excludeList);
			boolean newAncestorKept = isAncestorKept(file, includeList, excludeList);
			
			// The delete branch is taken when isProtected reports the file may go, when the rules
			// do not keep it, or when the parent directory was kept with no named descendants. In
			// that last case a kept file is marked deleted even when isProtected returned false.
			// In all other cases a kept file that isProtected refuses is recorded as blocked.
			if (isProtected(file) || !newKeptFlag || (keptFlag && !ancestorKept))
			{
				// Entries that are neither kept nor lead to a named descendant are skipped, so
				// their subtrees are never listed.
				if (!newKeptFlag && !newAncestorKept)
					continue;
				
				// Directories never enter the delete or blocked lists directly. Their children are
				// scanned first, with this directory's flags passed as the parent flags. The
				// directory entry is then marked when it is kept without named descendants.
				if (file.isDir())
				{
					// Check whether this directory is explicitly kept by rules, or contains descendent directories that are kept by rules
					scanFiles(fileName, scannedFiles, deletedFiles, blockedFiles, newKeptFlag, newAncestorKept);
					
					// If this directory is explicitly kept by rules, but not containing kept descendents, mark the directory entry too
					if (newKeptFlag && !newAncestorKept)
						addDirectoryEntry(fileName, scannedFiles, deletedFiles);
					continue;
				}

				// Safe to delete, log it and mark index as deleted
				if (newKeptFlag)
				{
					// The index is marked before the record is added. A file reached only because
					// a descendant is named falls through here untouched.
					fileIndex.backupFileWithPermission(fileInBackupJob, fileName, fileTypeList, scannedFiles, fileJob);
					deletedFiles.add(new BackupFileInfo(sequenceNo, fileName, fileInBackupJob, fileJob, fileTypeList));
					sequenceNo++;
					deletedCount++;
				}
			}
			else
			{
				blockedFiles.add(new BackupFileInfo(sequenceNo, fileName, fileInBackupJob, fileJob, fileTypeList));
				sequenceNo++;
				blockedCount++;
				// Only the first blocked file sets the message, and later ones keep it.
				if ("".equals(blockReason))
					blockReason = "File cannot be deleted because there is another file referring to it.";
			}
		}
	}

	/**
	 * Mark the directory entry as deleted in every backup job
	 * 
	 * @param dirName - the directory to be deleted
	 * @param scannedFiles - list of files that have been scanned
	 * @param deletedFiles - list of files marked as deleted
	 * @throws IOException - if an I/O error occurs
	 */
	private void addDirectoryEntry(String dirName, FileLists scannedFiles, ArrayList deletedFiles) throws IOException
	{
		// The job ids are sorted in place, so getBackupJobIds must return a List or the cast
		// throws. An empty collection marks nothing.
		Collection<String> jobIds = fileIndex.listJobNames();
		
		Collections.sort((List<String>) jobIds, pathComparator);
		Iterator<String> jobIt = jobIds.iterator();
		while (jobIt.hasNext())
		{
			String fileInBackupJob = jobIt.next();
			// Only jobs where markEntryDeleted returns true get a record.
			if (fileIndex.deleteBackupFileForJob(fileInBackupJob, dirName, "T", "", scannedFiles, false))
			{
				deletedFiles.add(new BackupFileInfo(sequenceNo, dirName, fileInBackupJob, "", "T"));
				sequenceNo++;
				deletedCount++;
			}
		}
	}

	/**
	 * Returns false if the file must not be deleted because another file refers to it
	 * 
	 * @param file - the file to be deleted
	 * @return true - if the file may be deleted
	 */
	private boolean isProtected(BackupFile file)
	{
		// True means the file may be deleted, and false means another entry still relies on it.
		// Types other than delta and full backup always return true.
		String fileName = file.getFullPath();
		String fileTypeList = file.getType();
		String fileInBackupJob = file.getInBackupJob();
		String fileJob = file.getBackupJob();

		// Delta files may only be deleted when the index resolves them to themselves
		if ("D".equals(fileTypeList) || "I".equals(fileTypeList) || file.isLink2Delta())
		{
			// Delta types may go only when findTargetFile resolves to this very entry, with path,
			// type, backup job and in-backup job all equal. A null result keeps the file.
			BackupFile targetFile = fileIndex.findLatestBackupFile(fileInBackupJob, fileName, fileTypeList);
			if (targetFile == null)
				return false;
			
			String targetName = targetFile.getFullPath();
			String targetTypeList = targetFile.getType();
			String targetJob = targetFile.getBackupJob();
			String targetInBackupJob = targetFile.getInBackupJob();
			if (targetName.equals(fileName) && targetTypeList.equals(fileTypeList) && targetJob.equals(fileJob) && targetInBackupJob.equals(fileInBackupJob))
				return true;
			
			return false;
		}
		else if (file.isFullBackupFile() || file.isLink2Full())
		{
			// A full backup file that is still referred to cannot be deleted
			if (!fileIndex.hasDeltaForFull(file))
				return true;
			
			return false;
		}
		else
			return true;
	}

	/**
	 * Compare file path against include-exclude rules to determine whether this file should be deleted
	 * 
	 * @param file - the source data file
	 * @param includeList - list of backup entries that the set accepts
	 * @param excludeList - list of backup entries that the set rejects
	 * @return true if file passes the rule checks
	 */
	private boolean isKeptByRules(BackupFile file, List includeList, List excludeList)
	{
		boolean keptFlag = false;
		String path = file.getFullPath();
		String targetType = file.getType();
		String jobName = file.getBackupJob();
		String inBackupJob = file.getInBackupJob();
		
		// Holds the longest entry matched so far. A later rule applies to a path only when its
		// entry is longer, so the most specific rule wins.
		String includeRef = "";
		// Include entries can only turn keptFlag on. An entry that reduces to an empty path
		// returns true at once, so the exclude list is never read in that case.
		for (int i = 0; i < includeList.size(); i++)
		{
			String entry = (String)includeList.get(i);
			String file2Type = "";
			String file2Path = "";
			String file2Job = "";
			boolean fullMatch = false;
			
			if (entry.length() > 0)
			{
				// A non-empty entry must be at least two characters long, or substring throws. The
				// type code is read from the end: two characters when they are LC or LD, otherwise
				// one.
				file2Type = entry.substring(entry.length() - 2);
				if ("LC".equals(file2Type) || "LD".equals(file2Type))
				{
					entry = entry.substring(0, entry.length() - 2);
				}
				else
				{
					file2Type = entry.substring(entry.length() - 1);
					entry = entry.substring(0, entry.length() - 1);
				}
			}
			
			// Suffixes are peeled from the end in a fixed order. The type code comes first. Next
			// is the in-backup job (Current, ALL or a fixed-length id) into file2Job. Last is the
			// backup job (ALL or a fixed-length id) into file2Path. ALL at either place sets
			// fullMatch.
			if (entry.endsWith("Current"))
			{
				file2Job = entry.substring(entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
			}
			else if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
				fullMatch = true;
			}
			else if (entry.length() >= BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				file2Job = entry.substring(entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// Extract bare path from entries
			if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
				fullMatch = true;
			}
			else if (entry.length() >= BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				file2Path = entry.substring(entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// If this entry is entire-root, then everything is kept without any need for additional checks
			if ("".equals(entry))
				return true;
			
			// When the parsed entry has no index entry of its own, its type is rewritten to LC
			// (for C or CD) or to LD, so the type tests below see the link form. ALL entries skip
			// this lookup.
			if (fullMatch == false && fileIndex.findBackupFile(file2Job, entry, file2Type, file2Path) == null)
			{
				// Possibly linked 
				if ("C".equals(file2Type) || "CD".equals(file2Type))
					file2Type = "LC";
				else
					file2Type = "LD";
			}
			
			if (matchesType(file2Type, targetType))
			{
				// Exact match on the path, and on the jobs where the entry names them
				if (file2Path.equals("") || jobName.equals(file2Path))
				{
					if (entry.equals(path))
					{
						if (file2Job.equals("") || inBackupJob.equals(file2Job))
						{
							includeRef = entry;
							keptFlag = true;
						}
					}
				}
			}
			else if ("T".equals(file2Type))
			{
				// Directory entry: keep the path if it lies under the longest matching entry so far
				if (path.startsWith(entry) && (path.length() >= entry.length()) && (includeRef.length() < entry.length()))
				{
					// Walking up with getParentPath accepts the entry only when it equals the path
					// or one of its ancestors, not just any string prefix. The loop ends when
					// getParentPath returns null.
					String ifile = path;
					while (ifile != null)
					{
						if (ifile.equals(entry))
						{
							includeRef = entry;
							keptFlag = true;
							break;
						}
						
						ifile = FileOps.getParentPath(ifile);
					}
				}
			}
		}

		for (int i = 0; i < excludeList.size(); i++)
		{
			String entry = (String)excludeList.get(i);
			String file2Type = "";
			String file2Path = "";
			String file2Job = "";
			boolean fullMatch = false;
			
			if (entry.length() > 0)
			{
				file2Type = entry.substring(entry.length() - 2);
				if ("LC".equals(file2Type) || "LD".equals(file2Type))
					entry = entry.substring(0, entry.length() - 2);
				else
				{
					file2Type = entry.substring(entry.length() - 1);
					entry = entry.substring(0, entry.length() - 1);
				}
			}
			
			if (entry.endsWith("Current"))
			{
				file2Job = entry.substring(entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
			}
			else if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
				fullMatch = true;
			}
			else if (entry.length() > BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				file2Job = entry.substring(entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// Extract bare path from entries
			if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
				fullMatch = true;
			}
			else if (entry.length() > BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				file2Path = entry.substring(entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			if (fullMatch == false && fileIndex.findBackupFile(file2Job, entry, file2Type, file2Path) == null)
			{
				// Possibly linked
				if ("C".equals(file2Type) || "CD".equals(file2Type))
					file2Type = "LC";
				else
					file2Type = "LD";
			}

			boolean typeCheck = !"T".equals(targetType) && !"T".equals(file2Type);
			boolean pathCheck = entry.equals(path);
			boolean typeCheck2 = file2Type.equals(targetType);
			boolean pathCheck2 = file2Path.equals(jobName);
			boolean jobCheck = file2Job.equals(inBackupJob);
			boolean specialCheck = "D".equals(file2Type) && "D".equals(targetType);
			boolean specialCheck3 = "I".equals(file2Type) && "I".equals(targetType);
			boolean specialCheck4 = "LD".equals(file2Type) && "LD".equals(targetType);
			
			if (fullMatch == true || (jobCheck && (!typeCheck || !pathCheck || typeCheck2) && (!specialCheck || pathCheck2 || !pathCheck) && (!specialCheck3 || pathCheck2 || !pathCheck) && (!specialCheck4 || pathCheck2 || !pathCheck)))
			{
				// With include /a and exclude /a/b, the path /a/b/c is dropped because the exclude
				// entry is longer. With exclude /a after include /a/b, /a/b/c stays kept. An empty
				// exclude entry never applies, since 0 is not less than 0.
				if (path.startsWith(entry) && (path.length() >= entry.length()) && (includeRef.length() < entry.length()))
				{
					String ifile = path;
					while (ifile != null)
					{
						if (ifile.equals(entry))
						{
							includeRef = entry;
							keptFlag = false;
							break;
						}
						
						ifile = FileOps.getParentPath(ifile);
					}
				}
			}
		}
		
		return keptFlag;
	}
	
	/**
	 * Checks whether target path contains descendant paths that are named by the rules
	 * 
	 * @param file - the target path to be traced
	 * @param includeList- list of backup entries that the set accepts
	 * 
	 * @param excludeList- list of backup entries that the set rejects
	 * 
	 * @return true if a descendant path is named by the rules
	 */
	private boolean isAncestorKept(BackupFile file, List includeList, List excludeList)
	{
		String path = file.getFullPath();

		// The first include entry that reduces to an empty path returns false, and the entries
		// after it and the whole exclude list are then not checked.
		for (int i = 0; i < includeList.size(); i++)
		{
			String entry = (String)includeList.get(i);
			String file2Type = "";
			String file2Path = "";
			String file2Job = "";
			boolean fullMatch = false;

			if (entry.length() > 0)
			{
				file2Type = entry.substring(entry.length() - 2);
				if ("LC".equals(file2Type) || "LD".equals(file2Type))
					entry = entry.substring(0, entry.length() - 2);
				else
				{
					file2Type = entry.substring(entry.length() - 1);
					entry = entry.substring(0, entry.length() - 1);
				}
			}
			
			if (entry.endsWith("Current"))
			{
				file2Job = entry.substring(entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
			}
			else if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
				fullMatch = true;
			}
			else if (entry.length() >= BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				file2Job = entry.substring(entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// Extract bare path from entries
			if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
				fullMatch = true;
			}
			else if (entry.length() >= BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				file2Path = entry.substring(entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// An entire-root entry has no descendants to check
			if ("".equals(entry))
				return false;
			
			if (fullMatch == false && fileIndex.findBackupFile(file2Job, entry, file2Type, file2Path) == null)
			{
				// Possibly linked 
				if ("C".equals(file2Type) || "CD".equals(file2Type))
					file2Type = "LC";
				else
					file2Type = "LD";
			}
			
			// Returns true when an include entry lies strictly below path, so the scan descends
			// into directories that only lead to named entries.
			if (entry.startsWith(path) && entry.length() > path.length())
			{
				String ifile = entry;
				while (ifile != null)
				{
					if (ifile.equals(path))
					{
						return true;
					}
					
					ifile = FileOps.getParentPath(ifile);
				}
			}
		}

		for (int i = 0; i < excludeList.size(); i++)
		{
			String entry = (String)excludeList.get(i);
			
			if (entry.length() > 0)
			{
				String file2Type = entry.substring(entry.length() - 2);
				if ("LC".equals(file2Type) || "LD".equals(file2Type))
					entry = entry.substring(0, entry.length() - 2);
				else
				{
					entry.substring(entry.length() - 1);
					entry  = entry.substring(0, entry.length() - 1);
				}
			}
			
			if (entry.endsWith("Current"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
			}
			else if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
			}
			else if (entry.length() > BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}

			// Extract bare path from entries
			if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
			}
			else if (entry.length() > BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// Exclude entries count too, so directories that lead to an excluded entry are also
			// descended.
			if (entry.startsWith(path) && entry.length() > path.length())
			{
				String ifile = entry;
				while (ifile != null)
				{
					if (ifile.equals(path))
					{
						return true;
					}
					
					ifile = FileOps.getParentPath(ifile);
				}
			}
		}

		return false;
	}
	
	/**
	 * Compare file type to determine whether this file should be deleted
	 * 
	 * @param type2Type - the kept file type
	 * @param tgtType - the source data type
	 * @return true if file matches type
	 */
	private boolean matchesType(String type2Type, String tgtType)
	{
		if ("LD".equals(tgtType))
			return true;
		
		boolean typeCheck1 = "F".equals(type2Type) && "F".equals(tgtType);
		boolean typeCheck2 = "D".equals(type2Type) && "D".equals(tgtType);
		boolean typeCheck3 = "I".equals(type2Type) && "I".equals(tgtType);
		
		if (typeCheck1 || typeCheck2 || typeCheck3)
			return true;
		
		return false;
	}

	/**
	 * Scan the index entries under the source path to find the files to delete
	 * 
	 * @param scannedFiles - list of files that have been scanned
	 * @param deletedFiles - list of files marked as deleted
	 * @param blockedFiles - list of files that can't be deleted because of links
	 * @throws IOException - if an I/O error occurs
	 */
	public void scanSourceFiles(FileLists scannedFiles, ArrayList deletedFiles, ArrayList blockedFiles) throws IOException
	{
		scanSourceEntries("", scannedFiles, deletedFiles, blockedFiles, false, false);

		completed = true;
	}

	/**
	 * Generic method to traverse through the index entries under the source path
	 * 
	 * @param path - the directory path to scan
	 * @param scannedFiles - list of files that have been scanned
	 * @param deletedFiles - list of files marked as deleted
	 * @param blockedFiles - list of files that can't be deleted because of links
	 * @param keptFlag - whether this directory is explicitly kept by rules
	 * @param ancestorKept - whether one of the descendents of this directory is named by the rules
	 * @throws IOException - if an I/O error occurs
	 */
	private void scanSourceEntries(String path, FileLists scannedFiles, ArrayList deletedFiles, ArrayList blockedFiles, boolean keptFlag, boolean ancestorKept) throws IOException
	{
		// The listing is restricted to sourcePath. Offset and limit apply per directory, as in
		// scanFiles.
		Iterator it = fileIndex.pageFilesAfter(sourcePath, path, encryption, offset, limit, "", false).getItems().iterator();
		
		while (it.hasNext() && !Thread.currentThread().isInterrupted())
		{
			BackupFile file = (BackupFile)it.next();

			// Skip checksum files
			if (file.isChecksumPairFile() || file.isLinkChecksumFile())
				continue;

			String fileTypeList = file.getType();
			String fileJob = file.getBackupJob();
			String fileInBackupJob = file.getInBackupJob();

			// If this file is a link without an entry of its own, use the entry of the type named by the link target
			if (file.isLinkFile())
			{
				BackupFile linkEntry = fileIndex.findBackupFile(fileInBackupJob, file.getFullPath(), fileTypeList, fileJob);
				if (linkEntry == null)
				{
					// Derive the type from the last character of the target name
					fileTypeList = file.getTarget().substring(file.getTarget().length() - 1);

					file = fileIndex.findBackupFile(fileInBackupJob, file.getFullPath(), fileTypeList, fileJob);
					if (file == null)
						continue;

					fileTypeList = file.getType();
				}
			}

			boolean newKeptFlag = isKeptBySourceRules(file, includeList, excludeList);
			boolean newAncestorKept = isAncestorKeptBySource(file, includeList, excludeList);
			
			// Unlike the target scan, the parent's flags play no part in this test, so a kept file
			// that isProtected refuses is always recorded as blocked.
			if (isProtected(file) || !newKeptFlag)
			{
				if (newKeptFlag || newAncestorKept)
				{
					String fileName = file.getFullPath();
					if (file.isDir())
					{
						// This path or a descendant path is named by the rules
						scanSourceEntries(fileName, scannedFiles, deletedFiles, blockedFiles, newKeptFlag, newAncestorKept);
						
						// If this directory is explicitly kept by rules, but not containing kept descendents, mark the directory entry too
						if (newKeptFlag && !newAncestorKept)
							addSourceDirectoryEntry(fileName, sourcePath, scannedFiles, deletedFiles);
					}
					else
					{
						// This path is kept by rules, so mark it as deleted
						if (newKeptFlag)
						{
							fileIndex.backupFileWithPermission(fileInBackupJob, fileName, fileTypeList, scannedFiles, fileJob);
							deletedFiles.add(new BackupFileInfo(sequenceNo, fileName, fileInBackupJob, fileJob, fileTypeList));
							sequenceNo++;
							deletedCount++;
						}
					}
				}
			}
			else
			{
				blockedFiles.add(new BackupFileInfo(sequenceNo, file.getFullPath(), fileInBackupJob, fileJob, fileTypeList));
				sequenceNo++;
				blockedCount++;
				if ("".equals(blockReason))
					blockReason = "File cannot be deleted because there is another file referring to it.";
			}

		}
	}
	
	/**
	 * Mark the directory entry as deleted in the backup jobs that sort from the base path onwards
	 * 
	 * @param dirName - the directory to be deleted
	 * @param basePath - source base path for this job running
	 * @param scannedFiles - source files that have been scanned
	 * @param deletedFiles - source files marked as deleted
	 * @throws IOException - if an I/O error occurs
	 */

	private void addSourceDirectoryEntry(String dirName, String basePath, FileLists scannedFiles, ArrayList deletedFiles) throws IOException
	{
		Collection<String> jobIds = fileIndex.listJobNames();
		
		Collections.sort((List<String>) jobIds, pathComparator);
		Iterator<String> jobIt = jobIds.iterator();
		while (jobIt.hasNext())
		{
			String fileInBackupJob = jobIt.next();
			// Stops at the first id whose String order is below basePath. Ids after it in
			// comparator order are not visited, even if they compare higher.
			if (fileInBackupJob.compareTo(basePath) < 0)
				break;
			
			if (fileIndex.deleteBackupFileForJob(fileInBackupJob, dirName, "T", "", scannedFiles, false))
			{
				deletedFiles.add(new BackupFileInfo(sequenceNo, dirName, fileInBackupJob, "", "T"));
				sequenceNo++;
				deletedCount++;
			}
		}
	}
	
	/**
	 * Compare file path against include-exclude rules to determine whether this source file should be deleted
	 *
	 * @param file - the source data file
	 * @param includeList - list of backup entries that the set accepts
	 * @param excludeList - list of backup entries that the set rejects
	 * @return true if file passes the rule checks
	 */
	private boolean isKeptBySourceRules(BackupFile file, List includeList, List excludeList)
	{
		boolean keptFlag = false;
		String path = file.getFullPath();
		String targetType = file.getType();
		String jobName = file.getBackupJob();
		String inBackupJob = file.getInBackupJob();
		
		String includeRef = "";
		for (int i = 0; i < includeList.size(); i++)
		{
			String entry = (String)includeList.get(i);
			String file2Type = "";
			String file2Path = "";
			String file2Job = "";
			boolean fullMatch = false;
			
			if (entry.length() > 0)
			{
				file2Type = entry.substring(entry.length() - 2);
				if ("LC".equals(file2Type) || "LD".equals(file2Type))
				{
					entry = entry.substring(0, entry.length() - 2);
				}
				else
				{
					file2Type = entry.substring(entry.length() - 1);
					entry = entry.substring(0, entry.length() - 1);
				}
			}
			
			if (entry.endsWith("Current"))
			{
				file2Job = entry.substring(entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
			}
			else if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
				fullMatch = true;
			}
			else if (entry.length() >= BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				file2Job = entry.substring(entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// Extract bare path from entries
			if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
				fullMatch = true;
			}
			else if (entry.length() >= BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				file2Path = entry.substring(entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// If this entry is entire-root, then everything is kept without any need for additional checks
			if ("".equals(entry))
				return true;
			
			if (fullMatch == false && fileIndex.findBackupFile(file2Job, entry, file2Type, file2Path) == null)
			{
				// Possibly linked 
				if ("C".equals(file2Type) || "CD".equals(file2Type))
					file2Type = "LC";
				else
					file2Type = "LD";
			}
			
			if (matchesType(file2Type, targetType))
			{
				// Exact match on path and jobs
				if (jobName.equals(file2Path) && entry.equals(path) && inBackupJob.equals(file2Job))
				{
					includeRef = entry;
					keptFlag = true;
				}
			}
			else if ("T".equals(file2Type))
			{
				// Directory entry: keep the path if it lies under the longest matching entry so far
				if (path.startsWith(entry) && (path.length() >= entry.length()) && (includeRef.length() < entry.length()))
				{
					String ifile = path;
					while (ifile != null)
					{
						if (ifile.equals(entry))
						{
							includeRef = entry;
							keptFlag = true;
							break;
						}
						
						ifile = FileOps.getParentPath(ifile);
					}
				}
			}
		}

		for (int i = 0; i < excludeList.size(); i++)
		{
			String entry = (String)excludeList.get(i);
			String file2Type = "";
			String file2Path = "";
			String file2Job = "";
			boolean fullMatch = false;
			
			if (entry.length() > 0)
			{
				file2Type = entry.substring(entry.length() - 2);
				if ("LC".equals(file2Type) || "LD".equals(file2Type))
					entry = entry.substring(0, entry.length() - 2);
				else
				{
					file2Type = entry.substring(entry.length() - 1);
					entry = entry.substring(0, entry.length() - 1);
				}
			}
			
			if (entry.endsWith("Current"))
			{
				file2Job = entry.substring(entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
			}
			else if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
				fullMatch = true;
			}
			else if (entry.length() > BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				file2Job = entry.substring(entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// Extract bare path from entries
			if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
				fullMatch = true;
			}
			else if (entry.length() > BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				file2Path = entry.substring(entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			if (fullMatch == false && fileIndex.findBackupFile(file2Job, entry, file2Type, file2Path) == null)
			{
				// Possibly linked 
				if ("C".equals(file2Type) || "CD".equals(file2Type))
					file2Type = "LC";
				else
					file2Type = "LD";
			}

			boolean typeCheck = !"T".equals(targetType) && !"T".equals(file2Type);
			boolean pathCheck = entry.equals(path);
			boolean typeCheck2 = file2Type.equals(targetType);
			boolean pathCheck2 = file2Path.equals(jobName);
			boolean jobCheck = file2Job.equals(inBackupJob);
			boolean specialCheck = "D".equals(file2Type) && "D".equals(targetType);
			boolean specialCheck3 = "I".equals(file2Type) && "I".equals(targetType);
			boolean specialCheck4 = "LD".equals(file2Type) && "LD".equals(targetType);

			if (fullMatch == true || (jobCheck && (!typeCheck || !pathCheck || typeCheck2) && (!specialCheck || pathCheck2 || !pathCheck) && (!specialCheck3 || pathCheck2 || !pathCheck) && (!specialCheck4 || pathCheck2 || !pathCheck)))
			{
				if (path.startsWith(entry) && (path.length() >= entry.length()) && (includeRef.length() < entry.length()))
				{
					String ifile = path;
					while (ifile != null)
					{
						if (ifile.equals(entry))
						{
							includeRef = entry;
							keptFlag = false;
							break;
						}
						
						ifile = FileOps.getParentPath(ifile);
					}
				}
			}
		}
		
		return keptFlag;
	}
	
	/**
	 * Checks whether target path contains descendant paths that are named by the rules (for source entries)
	 * @param file - the target path to be traced
	 * @param includeList- list of backup entries that the set accepts
	 * @param excludeList- list of backup entries that the set rejects
	 * @return true if a descendant path is named by the rules
	 */
	private boolean isAncestorKeptBySource(BackupFile file, List includeList, List excludeList)
	{
		String path = file.getFullPath();

		// The same early false applies here for an entry that reduces to an empty path.
		for (int i = 0; i < includeList.size(); i++)
		{
			String entry = (String)includeList.get(i);

			if (entry.length() > 0)
			{
				String file2Type = entry.substring(entry.length() - 2);
				if ("LC".equals(file2Type) || "LD".equals(file2Type))
					entry = entry.substring(0, entry.length() - 2);
				else
				{
					entry.substring(entry.length() - 1);
					entry = entry.substring(0, entry.length() - 1);
				}
			}
			
			if (entry.endsWith("Current"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
			}
			else if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
			}
			else if (entry.length() >= BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// Extract bare path from entries
			if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
			}
			else if (entry.length() >= BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// An entire-root entry has no descendants to check
			if ("".equals(entry))
				return false;
			
			// This is a pure path test. There is no index lookup, and the type code only decides
			// how many characters are stripped.
			if (entry.startsWith(path) && entry.length() > path.length())
			{
				String ifile = entry;
				while (ifile != null)
				{
					if (ifile.equals(path))
					{
						return true;
					}
					
					ifile = FileOps.getParentPath(ifile);
				}
			}
		}

		for (int i = 0; i < excludeList.size(); i++)
		{
			String entry = (String)excludeList.get(i);
			
			if (entry.length() > 0)
			{
				String file2Type = entry.substring(entry.length() - 2);
				if ("LC".equals(file2Type) || "LD".equals(file2Type))
					entry = entry.substring(0, entry.length() - 2);
				else
				{
					entry.substring(entry.length() - 1);
					entry = entry.substring(0, entry.length() - 1);
				}
			}
			
			if (entry.endsWith("Current"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.CURRENT_JOB_LENGTH);
			}
			else if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
			}
			else if (entry.length() > BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			// Extract bare path from entries
			if (entry.endsWith("ALL"))
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.ALL_JOBS_LENGTH);
			}
			else if (entry.length() > BackupSetInterface.BACKUP_JOB_LENGTH)
			{
				entry = entry.substring(0, entry.length() - BackupSetInterface.BACKUP_JOB_LENGTH);
			}
			
			if (entry.startsWith(path) && entry.length() > path.length())
			{
				String ifile = entry;
				while (ifile != null)
				{
					if (ifile.equals(path))
					{
						return true;
					}
					
					ifile = FileOps.getParentPath(ifile);
				}
			}
		}

		return false;
	}
}
