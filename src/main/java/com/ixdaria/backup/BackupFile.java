/*
 * Extends a file-list entry with what the client needs to handle it locally: a link target and
 * reverse link, a working-copy path, a display file type, creation and modify dates, job start and
 * end times, a searchable flag, and a local File. The name and path helpers split on both '/' and
 * '\\', so Windows and Unix entries are handled alike. getInputStream chooses where the bytes come
 * from: the working copy, then the store, then the local file. Many accessors are aliases of one
 * inherited field, so a value set through one alias is seen through all the others.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file of a backup set as the client handles it: the entry fields of BackupFileEntry plus the
 * local file, the link target of a link entry ("LD"/"LC") and the mail and time fields shown in
 * the restore views.
 */
public class BackupFile extends BackupFileEntry
{
	/**
	 * The target of a link entry; "" means there is none, and hasTarget then reports false.
	 */
	private String target = "";
	private String reverseLink = "";
	/**
	 * When this path is non-empty, getInputStream reads from it instead of the entry's file or
	 * store.
	 */
	private String workingFilePath = "";
	private String fileType = "";
	private String creationDate = "";
	private String modifyDate = "";
	private String startTime = "";
	private String endTime = "";
	private boolean searchable = true;

	public BackupFile()
	{
	}

	/**
	 * BackupFileEntry copies the base fields, and the File and store objects are shared rather
	 * than copied; the fields below are copied only from another BackupFile, so an entry of the
	 * base type gets "" for each of them and true for searchable.
	 */
	public BackupFile(BackupFileEntry other)
	{
		super(other);
		if (other instanceof BackupFile)
		{
			BackupFile bf = (BackupFile) other;
			target = bf.target;
			reverseLink = bf.reverseLink;
			workingFilePath = bf.workingFilePath;
			fileType = bf.fileType;
			creationDate = bf.creationDate;
			modifyDate = bf.modifyDate;
			startTime = bf.startTime;
			endTime = bf.endTime;
			searchable = bf.searchable;
		}
	}

	/**
	 * The fields of this subclass keep their defaults here, and each argument is stored as given,
	 * null included.
	 */
	public BackupFile(BackupFileStore store, String type, String backupJob, String fullPath,
		String lastModified, long deltaBlockSize, String checksum, boolean completed, String fullBackupJob,
		long fileSize, long originalSize, String runJob, int numOfDeltaMade, int sequence,
		String relativePath, String exMailId, String mailFrom, String mailTo, String mailSubject,
		String mailReceiveDate, String mailSendDate, String filePermission, String extType,
		String actualOrgFileSize, String hashedPath)
	{
		super(store, type, backupJob, fullPath, lastModified, deltaBlockSize, checksum, completed,
			fullBackupJob, fileSize, originalSize, runJob, numOfDeltaMade, sequence, relativePath,
			exMailId, mailFrom, mailTo, mailSubject, mailReceiveDate, mailSendDate, filePermission,
			extType, actualOrgFileSize, hashedPath);
	}

	public BackupFile(String type, String backupJob, String fullPath,
		String lastModified, long deltaBlockSize, String checksum, boolean completed, String fullBackupJob,
		long fileSize, long originalSize, String runJob, int numOfDeltaMade, int sequence,
		String relativePath, String exMailId, String mailFrom, String mailTo, String mailSubject,
		String mailReceiveDate, String mailSendDate, String filePermission, String extType,
		String actualOrgFileSize, String hashedPath)
	{
		// With a null store, getInputStream reads the local file rather than going through a
		// store.
		this(null, type, backupJob, fullPath, lastModified, deltaBlockSize, checksum, completed,
			fullBackupJob, fileSize, originalSize, runJob, numOfDeltaMade, sequence, relativePath,
			exMailId, mailFrom, mailTo, mailSubject, mailReceiveDate, mailSendDate, filePermission,
			extType, actualOrgFileSize, hashedPath);
	}

	/**
	 * The form for a local file about to be uploaded: the last argument is its path on this
	 * machine.
	 */
	public BackupFile(String type, String backupJob, String fullPath,
		String lastModified, long deltaBlockSize, String checksum, boolean completed, String fullBackupJob,
		long fileSize, long originalSize, String runJob, int numOfDeltaMade, int sequence,
		String relativePath, String exMailId, String mailFrom, String mailTo, String mailSubject,
		String mailReceiveDate, String mailSendDate, String filePermission, String extType,
		String actualOrgFileSize, String hashedPath, String hashedName, String localPath)
	{
		this(type, backupJob, fullPath, lastModified, deltaBlockSize, checksum, completed,
			fullBackupJob, fileSize, originalSize, runJob, numOfDeltaMade, sequence, relativePath,
			exMailId, mailFrom, mailTo, mailSubject, mailReceiveDate, mailSendDate, filePermission,
			extType, actualOrgFileSize, hashedPath);
		// The delegated chain leaves hashedName unset, so it is assigned here.
		this.hashedName = hashedName;
		// A null or empty localPath leaves file null, so exists() returns false and getParentDir()
		// returns null.
		if (localPath != null && localPath.length() > 0)
			this.file = new File(localPath);
	}

	/**
	 * The parent of an entry path: everything before the last separator, keeping the separator
	 * of a root ("C:\", "/"). A path without separator has parent "".
	 */
	public static String parentPath(String path)
	{
		int end = path.length();
		while (end > 1 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\'))
			end--;
		// Examples: "C:\dir\file.txt" gives "C:\dir"; "C:\dir" gives "C:\", since the character
		// before the separator is ':'; "/home/" is trimmed to "/home" and gives "/"; "/" gives
		// "/"; "C:\" is trimmed to "C:", has no separator left and gives ""; "name" and "" give
		// "".
		int idx = Math.max(path.lastIndexOf('/', end - 1), path.lastIndexOf('\\', end - 1));
		if (idx < 0)
			return "";
		if (idx == 0 || path.charAt(idx - 1) == ':')
			return path.substring(0, idx + 1);
		return path.substring(0, idx);
	}

	/**
	 * The path below the given root directory, or the full path when it is not below it.
	 */
	public String relativePath(String rootDir)
	{
		// The prefix test is case-sensitive, so "c:\data" is not a root of "C:\data\a.txt".
		if (rootDir == null || rootDir.length() == 0 || !path.startsWith(rootDir))
			return path;
		String rel = path.substring(rootDir.length());
		// The prefix must end at a separator: with root "C:\dat" and path "C:\data\a.txt", the
		// rest "a\a.txt" fails this test and the full path is returned.
		if (rel.length() > 0 && !rootDir.endsWith("/") && !rootDir.endsWith("\\")
			&& !rel.startsWith("/") && !rel.startsWith("\\"))
			return path;
		// With root "C:\data", the rest "\a.txt" loses its leading separator and becomes "a.txt";
		// a path equal to the root gives "".
		while (rel.startsWith("/") || rel.startsWith("\\"))
			rel = rel.substring(1);
		return rel;
	}

	/**
	 * getClientPath, setFullPath and setPath all work on the same path field that getPath and
	 * getFullPath read.
	 */
	public String getClientPath() { return path; }
	public void setFullPath(String path) { this.path = path; }
	public void setPath(String path) { this.path = path; }
	public String getParentPath() { return parentPath(path); }
	public String getDirPath() { return parentPath(path); }
	public String getFileName() { return getName(); }
	/** The name the entry was backed up under (a mail item shows its subject instead). */
	public String getOriginalName() { return getName(); }

	/**
	 * The text after the last '.' of the name, "" when there is none.
	 */
	public String getExtension()
	{
		String name = getName();
		int idx = name.lastIndexOf('.');
		// "archive.tar.gz" gives "gz", ".bashrc" gives "bashrc", and "dir." gives "".
		return idx < 0 ? "" : name.substring(idx + 1);
	}

	public String getJob() { return backupJob; }
	public void setJob(String job) { backupJob = job; }
	public String getRunJob() { return runJob; }
	public void setRunJob(String job) { runJob = job; }
	public void setFullBackupJob(String job) { fullBackupJob = job; }
	/**
	 * getBaseJob, getBaseJobId and the inherited getFullBackupJob all read fullBackupJob.
	 */
	public String getBaseJob() { return fullBackupJob; }
	public String getBaseJobId() { return fullBackupJob; }

	public String getPermission() { return filePermission; }
	public void setPermission(String permission) { filePermission = permission; }
	public void setFilePermission(String permission) { filePermission = permission; }
	/**
	 * getFpmit is another alias of the permission text.
	 */
	public String getFpmit() { return filePermission; }
	public void setOwner(String owner) { this.owner = owner; }

	public File getFile() { return file; }
	public void setFile(File file) { this.file = file; }
	public File getParentDir() { return file == null ? null : file.getParentFile(); }
	public boolean exists() { return file != null && file.exists(); }
	public void setWorkingFilePath(String path) { workingFilePath = path; }

	/**
	 * Reads the working copy when one was set, else the file, through the store when there is one.
	 */
	public InputStream getInputStream() throws IOException
	{
		if (workingFilePath != null && workingFilePath.length() > 0)
			return new FileInputStream(workingFilePath);
		// On this branch the store is addressed by the local File's path, so file must be set.
		if (fileStore != null)
			return fileStore.openInputStream(file.getPath());
		return new FileInputStream(file);
	}

	/**
	 * Parses the text field; the default "0" gives 0, and non-numeric text throws
	 * NumberFormatException.
	 */
	public long getLongLastModified() { return Long.parseLong(lastModified); }
	public String getLastModifiedText() { return lastModified; }
	public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
	public boolean hasTimestamp() { return timestamp != null && timestamp.length() > 0; }
	/**
	 * setFinished and isComplete share the completed field with the inherited isCompleted.
	 */
	public void setFinished(boolean finished) { completed = finished; }
	public boolean isComplete() { return completed; }

	/**
	 * Three separate sizes: fileSize here, length (set only by setLength) and originalSize, all as
	 * decimal text.
	 */
	public String getSizeText() { return Long.toString(fileSize); }
	public void setLength(long length) { this.length = length; }
	public String getLengthText() { return Long.toString(length); }
	public String getOriginalSize() { return Long.toString(originalSize); }
	/**
	 * Stores the number as text, e.g. 3 becomes "3".
	 */
	public void setVersion(int version) { this.version = Integer.toString(version); }
	public String getChecksum() { return checksum; }

	public int getNumDeltaMade() { return numOfDeltaMade; }
	public void setNumDeltaMade(int count) { numOfDeltaMade = count; }

	public boolean isFolder() { return isDirectory(); }
	public boolean isIncDeltaFile() { return isIncremental(); }
	/**
	 * Only "LD" counts here and only "LC" below, while isLinkEntry is true for any type starting
	 * with "L".
	 */
	public boolean isLinkFile() { return "LD".equals(type); }
	public boolean isLinkChecksumFile() { return "LC".equals(type); }
	public boolean isLinkEntry() { return isLink(); }
	public void setCrypto(String crypto) { this.crypto = crypto; }
	public String getCryptoSetting() { return crypto; }

	public String getTarget() { return target; }
	public void setTarget(String target) { this.target = target; }
	public void setLinkTarget(String target) { this.target = target; }
	public boolean hasTarget() { return target != null && target.length() > 0; }
	public String getReverseLink() { return reverseLink; }
	public void setReverseLink(String link) { reverseLink = link; }

	public byte getObjectType() { return fileSystemObjectType; }
	public void setObjectType(byte type) { fileSystemObjectType = type; }
	/**
	 * True for a known object type other than a plain directory (0) or plain file (2).
	 */
	public boolean isFileSystemLink() { return isFileSystemObject(); }
	public byte getTargetType() { return targetType; }
	public void setFileSystemObjectTargetType(byte type) { targetType = type; }
	public String getTargetPath() { return targetPath; }
	public void setFileSystemObjectTargetPath(String path) { targetPath = path; }
	/**
	 * The two getters read, and the two setters below write, the same canonical target path.
	 */
	public String getTargetCanonicalPath() { return targetCanonicalPath; }
	public String getFileSystemObjectTargetCanonicalPath() { return targetCanonicalPath; }
	public void setFileSystemObjectTargetCanonicalPath(String path) { targetCanonicalPath = path; }
	public void setTargetCanonical(String path) { targetCanonicalPath = path; }

	public String getExMailId() { return exMailId; }
	public void setExMailId(String id) { exMailId = id; }
	public String getMessageId() { return exMailId; }
	public String getMailFrom() { return mailFrom; }
	public String getMailTo() { return mailTo; }
	public String getMailSubject() { return mailSubject; }
	public String getMailReceiveDate() { return mailReceiveDate; }
	public String getMailSendDate() { return mailSendDate; }

	public String getExtType() { return extType; }
	public String getFileType() { return fileType; }
	public void setFileType(String type) { fileType = type; }
	public String getHp() { return hashedPath; }
	public void setHp(String hp) { hashedPath = hp; }
	public String getHm() { return hashedName; }
	public void setHm(String hm) { hashedName = hm; }

	public String getCreationDate() { return creationDate; }
	public void setCreationDate(String date) { creationDate = date; }
	public String getModifyDate() { return modifyDate; }
	public void setModifyDate(String date) { modifyDate = date; }
	public String getStartTime() { return startTime; }
	public void setStartTime(String time) { startTime = time; }
	public String getEndTime() { return endTime; }
	public void setEndTime(String time) { endTime = time; }
	public boolean isSearchable() { return searchable; }
	public void setSearchable(boolean searchable) { this.searchable = searchable; }

	/*
	 * The fields of a local file record (FileItem) that the server's file list does not carry: a
	 * FileItem made from a BackupFile gets them empty.
	 */
	public String getAlternatePath() { return ""; }
	/**
	 * Unlike the others, the CRC comes back as "0" and the revision as 0, not as empty values.
	 */
	public String getCrc() { return "0"; }
	public int getRevision() { return 0; }
	public String getCategory() { return ""; }
	public String getSubtype() { return ""; }
	public String getDetail() { return ""; }
	public String getForkId() { return ""; }
	public String getTag() { return ""; }
	public String getExtra() { return ""; }
	public boolean isFlag() { return false; }
}
