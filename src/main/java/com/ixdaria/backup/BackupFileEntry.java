/*
 * Holds one row of a backup set's file list, plus the local file, the store and the link details
 * that go with it. An entry can be made empty with the defaults below, copied field by field from
 * another entry, built from the positional values of a list row, or cloned. The predicates turn
 * the type code and the object type into questions such as directory, delta or link. The fields
 * are package-private or protected, so BackupFile reads and writes them directly instead of
 * through these accessors.
 */
package com.ixdaria.backup;

import java.io.File;

/**
 * One entry of a backup set's file list: a path backed up in a job, with its type code,
 * sizes, times, mail fields and file system object (link) details.
 * <p>
 * Type codes: "T" directory, "F" full file, "D" delta, "I" incremental delta, "C" checksum
 * pair, "CD" delta checksum pair, "LD" link to a file, "LC" link to a checksum file.
 * File system object types: -1 unknown, 0 plain directory, 2 plain file, others are links.
 */
public class BackupFileEntry implements Cloneable
{
	/**
	 * Package-private, unlike the fields below: only classes of this package reach them directly.
	 */
	String type = "F";
	String path = "";
	String timestamp = "";
	protected String backupJob = "";
	protected String runJob = "";
	protected String fullBackupJob = "";
	/**
	 * Kept as text; BackupFile.getLongLastModified parses it, and the default "0" parses to 0.
	 */
	protected String lastModified = "0";
	/**
	 * -1 until a delta block size is set.
	 */
	protected long deltaBlockSize = -1L;
	protected String checksum = "";
	protected boolean completed;
	protected long fileSize;
	protected long originalSize;
	protected long length;
	protected int numOfDeltaMade;
	protected int sequence;
	protected String relativePath = "";
	protected String exMailId = "";
	protected String mailFrom = "";
	protected String mailTo = "";
	protected String mailSubject = "";
	protected String mailReceiveDate = "";
	protected String mailSendDate = "";
	protected String filePermission = "";
	protected String extType = "";
	/**
	 * Decimal text; getAoSize reads a null or empty value as 0.
	 */
	protected String actualOrgFileSize = "0";
	protected String hashedPath = "";
	protected String hashedName = "";
	protected File file;
	protected String crypto = "";
	protected String owner = "";
	protected String version = "";
	protected boolean valid = true;
	protected byte fileSystemObjectType = -1;
	/**
	 * The link target type starts at 1, whatever the object type is.
	 */
	protected byte targetType = 1;
	protected String targetPath = "";
	protected String targetCanonicalPath = "";
	/**
	 * Null means no store, and reads go to the local file system.
	 */
	protected BackupFileStore fileStore;

	public BackupFileEntry()
	{
	}

	/**
	 * Copies every field of the given entry.
	 */
	public BackupFileEntry(BackupFileEntry other)
	{
		type = other.type;
		path = other.path;
		timestamp = other.timestamp;
		backupJob = other.backupJob;
		runJob = other.runJob;
		fullBackupJob = other.fullBackupJob;
		lastModified = other.lastModified;
		deltaBlockSize = other.deltaBlockSize;
		checksum = other.checksum;
		completed = other.completed;
		fileSize = other.fileSize;
		originalSize = other.originalSize;
		length = other.length;
		numOfDeltaMade = other.numOfDeltaMade;
		sequence = other.sequence;
		relativePath = other.relativePath;
		exMailId = other.exMailId;
		mailFrom = other.mailFrom;
		mailTo = other.mailTo;
		mailSubject = other.mailSubject;
		mailReceiveDate = other.mailReceiveDate;
		mailSendDate = other.mailSendDate;
		filePermission = other.filePermission;
		extType = other.extType;
		actualOrgFileSize = other.actualOrgFileSize;
		hashedPath = other.hashedPath;
		hashedName = other.hashedName;
		// The File and the store are shared with the other entry, not copied.
		file = other.file;
		crypto = other.crypto;
		owner = other.owner;
		version = other.version;
		valid = other.valid;
		fileSystemObjectType = other.fileSystemObjectType;
		targetType = other.targetType;
		targetPath = other.targetPath;
		targetCanonicalPath = other.targetCanonicalPath;
		fileStore = other.fileStore;
	}

	public BackupFileEntry(BackupFileStore store, String type, String backupJob, String fullPath,
		String lastModified, long deltaBlockSize, String checksum, boolean completed, String fullBackupJob,
		long fileSize, long originalSize, String runJob, int numOfDeltaMade, int sequence,
		String relativePath, String exMailId, String mailFrom, String mailTo, String mailSubject,
		String mailReceiveDate, String mailSendDate, String filePermission, String extType,
		String actualOrgFileSize, String hashedPath)
	{
		// Fields that are not arguments keep their defaults: for example valid stays true,
		// fileSystemObjectType stays -1 and hashedName stays "". Arguments are stored as given,
		// null included.
		this.fileStore = store;
		this.type = type;
		this.backupJob = backupJob;
		this.path = fullPath;
		this.lastModified = lastModified;
		this.deltaBlockSize = deltaBlockSize;
		this.checksum = checksum;
		this.completed = completed;
		this.fullBackupJob = fullBackupJob;
		this.fileSize = fileSize;
		this.originalSize = originalSize;
		this.runJob = runJob;
		this.numOfDeltaMade = numOfDeltaMade;
		this.sequence = sequence;
		this.relativePath = relativePath;
		this.exMailId = exMailId;
		this.mailFrom = mailFrom;
		this.mailTo = mailTo;
		this.mailSubject = mailSubject;
		this.mailReceiveDate = mailReceiveDate;
		this.mailSendDate = mailSendDate;
		this.filePermission = filePermission;
		this.extType = extType;
		this.actualOrgFileSize = actualOrgFileSize;
		this.hashedPath = hashedPath;
	}

	public Object clone()
	{
		try
		{
			// Object.clone copies each field, so the clone shares its File and store with this
			// entry.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	public void setFileStore(BackupFileStore store) { fileStore = store; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public String getFullPath() { return path; }
	public String getPath() { return path; }
	public String getFilePath() { return path; }

	/**
	 * The last element of the path; a path ending in a separator (a root) is its own name.
	 */
	public String getName()
	{
		int end = path.length();
		while (end > 1 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\'))
			end--;
		// Examples: "C:\dir\" is trimmed to "C:\dir" and gives "dir"; "C:\" is trimmed to "C:" and
		// gives "C:"; "/" keeps its single character, start 1 is not below end 1, and "/" comes
		// back whole; "" gives "".
		int start = Math.max(path.lastIndexOf('/', end - 1), path.lastIndexOf('\\', end - 1)) + 1;
		return start >= end ? path : path.substring(start, end);
	}

	public String getDisplayName() { return getName(); }

	public String getBackupJob() { return backupJob; }
	public void setBackupJob(String job) { backupJob = job; }
	public String getJobName() { return backupJob; }
	public String getJobId() { return backupJob; }
	public String getBackupSetName() { return backupJob; }
	public void setJobName(String job) { backupJob = job; }

	public String getInBackupJob() { return runJob; }
	public String getFullBackupJob() { return fullBackupJob; }

	public String getLastModified() { return lastModified; }
	public String getTimestamp() { return timestamp; }
	public String getTimestampText() { return timestamp; }

	public long getDeltaBlockSize() { return deltaBlockSize; }
	public void setDeltaBlockSize(long size) { deltaBlockSize = size; }
	public boolean isCompleted() { return completed; }

	public long getFileSize() { return fileSize; }
	public long getSize() { return fileSize; }
	public long getFullBackupFileSize() { return originalSize; }
	public void setFullBackupFileSize(long size) { originalSize = size; }
	public void setOriginalSize(long size) { originalSize = size; }
	public long getLength() { return length; }

	public int getNumOfDeltaMade() { return numOfDeltaMade; }
	public void setNumOfDeltaMade(int count) { numOfDeltaMade = count; }
	public int getSequence() { return sequence; }
	public void setSequence(int sequence) { this.sequence = sequence; }

	public String getSubject() { return mailSubject; }
	public String getRecipient() { return mailTo; }
	/**
	 * A null or empty mail id means the entry is a plain file rather than a mail item.
	 */
	public boolean isMailItem() { return exMailId != null && exMailId.length() > 0; }

	public String getFilePermission() { return filePermission; }
	/**
	 * Stores the number as decimal text, e.g. 493 becomes "493".
	 */
	public void setPermission(long permission) { filePermission = Long.toString(permission); }

	public String getActualOrgFileSize() { return actualOrgFileSize; }
	/**
	 * Any other text that is not a number throws NumberFormatException.
	 */
	public long getAoSize() { return actualOrgFileSize == null || actualOrgFileSize.length() == 0 ? 0L : Long.parseLong(actualOrgFileSize); }

	public String getCrypto() { return crypto; }
	public String getOwner() { return owner; }
	public String getVersion() { return version; }

	public boolean isValid() { return valid; }
	/** Whether the entry counts in its list: one a read error marked invalid does not. */
	public boolean isIncluded() { return valid; }
	public void setValid(boolean valid) { this.valid = valid; }

	public boolean isDirectory() { return "T".equals(type); }
	public boolean isDir() { return isDirectory(); }
	/**
	 * True for every type but "T", including checksum pairs and links.
	 */
	public boolean isFile() { return !isDirectory(); }
	public boolean isFull() { return "F".equals(type); }
	public boolean isFullBackupFile() { return isFull(); }
	/**
	 * An incremental delta ("I") counts as a delta too.
	 */
	public boolean isDelta() { return "D".equals(type) || "I".equals(type); }
	public boolean isDeltaFile() { return isDelta(); }
	public boolean isIncremental() { return "I".equals(type); }
	public boolean isChecksumPairFile() { return "C".equals(type) || "CD".equals(type); }
	public boolean isDeltaChecksumFile() { return "CD".equals(type); }
	/**
	 * True for both "LD" and "LC", since only the first character is tested.
	 */
	public boolean isLink() { return type.startsWith("L"); }

	public byte getFileSystemObjectType() { return fileSystemObjectType; }
	public void setFileSystemObjectType(byte type) { fileSystemObjectType = type; }
	public byte getFileSystemObjectTargetType() { return targetType; }
	public void setTargetType(byte type) { targetType = type; }
	public String getFileSystemObjectTargetPath() { return targetPath; }
	public void setTargetPath(String path) { targetPath = path; }
	public void setTargetCanonicalPath(String path) { targetCanonicalPath = path; }

	/**
	 * True for a link-like object: a known object type other than a plain directory (0) or
	 * plain file (2).
	 */
	public boolean isFileSystemObject()
	{
		// Examples: -1 gives false (unknown), 0 and 2 give false, and 1 or any other known type
		// gives true.
		return fileSystemObjectType != -1 && fileSystemObjectType != 0 && fileSystemObjectType != 2;
	}
}
