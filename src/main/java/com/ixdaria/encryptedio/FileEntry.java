package com.ixdaria.encryptedio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * One entry of a backup set index: a directory ("T") or a backup file of a job. The types are
 * "F" (full backup), "C" (checksum of a full backup), "D" and "I" (differential and incremental
 * delta), "CD" (checksum of a delta), "LD" and "LC" (links to a data or a checksum file of an
 * earlier job) and "FT" (temporary file). Data files start with a header of HEADER_SIZE bytes
 * that writeHeader writes and FileEntry(File, FileSystemProxy) reads back.
 */
public class FileEntry extends FileRecord implements Cloneable
{
	public static final int HEADER_SIZE = 1536;

	private static final int HEADER_VERSION = 1;

	// Type codes by type; the order is the one BackupFileComparator sorts by.
	private static final String[] TYPES = { "T", "C", "F", "CD", "D", "I", "LC", "LD", "FT" };

	// Timestamps of the entries that bound a path range (see getPathMin and getPathMax)
	private static final long MIN_TIMESTAMP = 19700100999999L;
	private static final long MAX_TIMESTAMP = Long.MAX_VALUE;

	public static final BackupFileComparator strictComparator = new BackupFileComparator(true);
	public static final BackupFileComparator looseComparator = new BackupFileComparator(false);

	private FileSystemProxy lfs;

	private String type = "";
	public byte typeCode = -1;
	private String backupJob = "";
	// backupJob as a number, the separators left out
	public long timestamp = -1;
	private String fullPath = "";
	public String name = "";
	private String lastModified = "";
	private long checkSum;
	private String crypto = "";
	private boolean completed;
	private String flags = "";
	private long fileSize;
	private long originalFileSize;
	private String inBackupJob = "";
	private int numOfDeltaMade;
	private int deltaBlockSize;
	private String fullBackupJob = "";
	private String exMailId = "";
	private String exMailFrom = "";
	private String exMailTo = "";
	private String exMailSubject = "";
	private String exMailRecievedDate = "";
	private String exMailSentDate = "";
	private String filePermission = "";
	private String extType = "";
	private String actualOrgFileSize = "";
	private String fullBackupFileSize = "";
	private long backupStartTime;
	private long lastCrcCheck;
	private long lastBFSFileCheck = -1;
	private boolean cdp;
	private long integrity = -1;
	private String displayName = "";

	private String target = "";
	private String reverseLink = "";
	private String existAfter = "";
	private String nextByJob = "";
	private byte fileSystemObjectType = -1;
	private byte fileSystemObjectTargetType = 1;
	private String fileSystemObjectTargetPath = "";
	private String fileSystemObjectTargetCanonicalPath = "";
	private String canonicalPath = "";

	// Not stored
	private File file;
	private String bSetPath = "";
	private String hashedPath = "";
	private String hashedName = "";
	private FileEntry bfParent;
	private boolean inIndex;
	private boolean latest = true;
	private String fullCrypto = "";
	private String fullType = "";
	private boolean headerLogged;

	public FileEntry()
	{
	}

	public FileEntry(FileSystemProxy lfs, String type, String backupJob, String fullPath, String lastModified, long checkSum, String crypto,
		boolean completed, String flags, long fileSize, long originalFileSize, String inBackupJob, int numOfDeltaMade, int deltaBlockSize,
		String fullBackupJob, String exMailId, String exMailFrom, String exMailTo, String exMailSubject, String exMailRecievedDate,
		String exMailSentDate, String filePermission, String extType, String actualOrgFileSize, String fullBackupFileSize,
		long backupStartTime, long lastCrcCheck, long lastBFSFileCheck, boolean cdp, long integrity, String displayName)
	{
		this.lfs = lfs;
		setType(type);
		setBackupJob(backupJob);
		setFullPath(fullPath);
		this.lastModified = lastModified;
		this.checkSum = checkSum;
		this.crypto = crypto;
		this.completed = completed;
		this.flags = flags;
		this.fileSize = fileSize;
		this.originalFileSize = originalFileSize;
		this.inBackupJob = inBackupJob;
		this.numOfDeltaMade = numOfDeltaMade;
		this.deltaBlockSize = deltaBlockSize;
		this.fullBackupJob = fullBackupJob;
		this.exMailId = exMailId;
		this.exMailFrom = exMailFrom;
		this.exMailTo = exMailTo;
		this.exMailSubject = exMailSubject;
		this.exMailRecievedDate = exMailRecievedDate;
		this.exMailSentDate = exMailSentDate;
		this.filePermission = filePermission;
		this.extType = extType;
		this.actualOrgFileSize = actualOrgFileSize;
		this.fullBackupFileSize = fullBackupFileSize;
		this.backupStartTime = backupStartTime;
		this.lastCrcCheck = lastCrcCheck;
		this.lastBFSFileCheck = lastBFSFileCheck;
		this.cdp = cdp;
		this.integrity = integrity;
		this.displayName = displayName;
	}

	public FileEntry(FileEntry e)
	{
		copyFrom(e);
	}

	/**
	 * Reads the entry from the header at the start of the file.
	 */
	public FileEntry(File hdr, FileSystemProxy lfs) throws IOException
	{
		InputStream in = lfs == null ? new FileInputStream(hdr) : lfs.openInputStream(hdr.getPath());
		try
		{
			readHeader(new DataInputStream(in));
		}
		finally
		{
			in.close();
		}
		this.lfs = lfs;
		this.file = hdr;
	}

	protected void copyFrom(FileEntry e)
	{
		setKey(e.getKey());
		this.lfs = e.lfs;
		this.type = e.type;
		this.typeCode = e.typeCode;
		this.backupJob = e.backupJob;
		this.timestamp = e.timestamp;
		this.fullPath = e.fullPath;
		this.name = e.name;
		this.lastModified = e.lastModified;
		this.checkSum = e.checkSum;
		this.crypto = e.crypto;
		this.completed = e.completed;
		this.flags = e.flags;
		this.fileSize = e.fileSize;
		this.originalFileSize = e.originalFileSize;
		this.inBackupJob = e.inBackupJob;
		this.numOfDeltaMade = e.numOfDeltaMade;
		this.deltaBlockSize = e.deltaBlockSize;
		this.fullBackupJob = e.fullBackupJob;
		this.exMailId = e.exMailId;
		this.exMailFrom = e.exMailFrom;
		this.exMailTo = e.exMailTo;
		this.exMailSubject = e.exMailSubject;
		this.exMailRecievedDate = e.exMailRecievedDate;
		this.exMailSentDate = e.exMailSentDate;
		this.filePermission = e.filePermission;
		this.extType = e.extType;
		this.actualOrgFileSize = e.actualOrgFileSize;
		this.fullBackupFileSize = e.fullBackupFileSize;
		this.backupStartTime = e.backupStartTime;
		this.lastCrcCheck = e.lastCrcCheck;
		this.lastBFSFileCheck = e.lastBFSFileCheck;
		this.cdp = e.cdp;
		this.integrity = e.integrity;
		this.displayName = e.displayName;
		this.target = e.target;
		this.reverseLink = e.reverseLink;
		this.existAfter = e.existAfter;
		this.nextByJob = e.nextByJob;
		this.fileSystemObjectType = e.fileSystemObjectType;
		this.fileSystemObjectTargetType = e.fileSystemObjectTargetType;
		this.fileSystemObjectTargetPath = e.fileSystemObjectTargetPath;
		this.fileSystemObjectTargetCanonicalPath = e.fileSystemObjectTargetCanonicalPath;
		this.canonicalPath = e.canonicalPath;
		this.file = e.file;
		this.bSetPath = e.bSetPath;
		this.hashedPath = e.hashedPath;
		this.hashedName = e.hashedName;
		this.bfParent = e.bfParent;
		this.inIndex = e.inIndex;
		this.latest = e.latest;
		this.fullCrypto = e.fullCrypto;
		this.fullType = e.fullType;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * The entry that sorts before every entry of the type at the path.
	 */
	public static FileEntry getPathMin(String path, String type)
	{
		FileEntry e = new FileEntry();
		e.setType(type);
		e.setFullPath(path);
		e.timestamp = MIN_TIMESTAMP;
		return e;
	}

	/**
	 * The entry that sorts after every entry of the type at the path. A file's key carries the
	 * backup job only for the delta types (see BackupFileKey), so the bound of a file path takes
	 * the last delta type code: its key then sorts after every file entry at the path.
	 */
	public static FileEntry getPathMax(String path, String type)
	{
		FileEntry e = new FileEntry();
		e.setType(type);
		e.setFullPath(path);
		e.timestamp = MAX_TIMESTAMP;
		if (!e.isDir())
			e.typeCode = 7;
		return e;
	}

	/**
	 * Parent of a client path, or null for a top-level path.
	 */
	public static String getParent(String path)
	{
		if (path == null)
			return null;
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		if (i < 0 || i == path.length() - 1)
			return null;
		if (i == 0)
			return path.substring(0, 1);
		// "C:\" stays with its separator
		if (i == 2 && path.charAt(1) == ':')
			return path.substring(0, 3);
		return path.substring(0, i);
	}

	/** Parent of the entry's path. */
	public String getParent()
	{
		return getParent(fullPath);
	}

	public static String getType(byte typeCode)
	{
		return typeCode >= 0 && typeCode < TYPES.length ? TYPES[typeCode] : "";
	}

	private static byte getTypeCode(String type)
	{
		for (byte i = 0; i < TYPES.length; i++)
		{
			if (TYPES[i].equals(type))
				return i;
		}
		return -1;
	}

	private static long toLongJob(String job)
	{
		if (job == null)
			return -1;
		StringBuffer sb = new StringBuffer(job.length());
		for (int i = 0; i < job.length(); i++)
		{
			char c = job.charAt(i);
			if (c >= '0' && c <= '9')
				sb.append(c);
			else if (c != '-')
				return -1;
		}
		return sb.length() == 0 ? -1 : Long.parseLong(sb.toString());
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type == null ? "" : type;
		this.typeCode = getTypeCode(this.type);
	}

	public byte getTypeCode()
	{
		return typeCode;
	}

	public boolean isDir()
	{
		return "T".equals(type);
	}

	public boolean isFile()
	{
		return !isDir();
	}

	public boolean isFullBackupFile()
	{
		return "F".equals(type);
	}

	public boolean isFullChecksumFile()
	{
		return "C".equals(type);
	}

	public boolean isDeltaFile()
	{
		return "D".equals(type) || "I".equals(type);
	}

	public boolean isIncDeltaFile()
	{
		return "I".equals(type);
	}

	public boolean isDeltaChecksumFile()
	{
		return "CD".equals(type);
	}

	public boolean isChecksumPairFile()
	{
		return "C".equals(type) || "CD".equals(type);
	}

	public boolean isLinkFile()
	{
		return "LD".equals(type);
	}

	public boolean isLinkChecksumFile()
	{
		return "LC".equals(type);
	}

	/**
	 * Type of the file a link points to: the last field of its target (see BackupLink).
	 */
	private String getLinkTargetType()
	{
		if (!(isLinkFile() || isLinkChecksumFile()) || target == null)
			return "";
		return target.substring(target.lastIndexOf(',') + 1);
	}

	public boolean isLink2Full()
	{
		return isLinkFile() && "F".equals(getLinkTargetType());
	}

	public boolean isLink2Delta()
	{
		return isLink2DiffDelta() || isLink2IncDelta();
	}

	public boolean isLink2DiffDelta()
	{
		return isLinkFile() && "D".equals(getLinkTargetType());
	}

	public boolean isLink2IncDelta()
	{
		return isLinkFile() && "I".equals(getLinkTargetType());
	}

	public boolean isLink2FullChecksum()
	{
		return isLinkChecksumFile() && "C".equals(getLinkTargetType());
	}

	public boolean isLink2DeltaChecksum()
	{
		return isLinkChecksumFile() && "CD".equals(getLinkTargetType());
	}

	public String getBackupJob()
	{
		return backupJob;
	}

	public void setBackupJob(String backupJob)
	{
		this.backupJob = backupJob == null ? "" : backupJob;
		this.timestamp = toLongJob(this.backupJob);
	}

	public long getLongBackupJob()
	{
		return timestamp;
	}

	public String getInBackupJob()
	{
		return inBackupJob;
	}

	public void setInBackupJob(String inBackupJob)
	{
		this.inBackupJob = inBackupJob;
	}

	public String getFullBackupJob()
	{
		return fullBackupJob;
	}

	public void setFullBackupJob(String fullBackupJob)
	{
		this.fullBackupJob = fullBackupJob;
	}

	public long getLongFullBackupJob()
	{
		return toLongJob(fullBackupJob);
	}

	public String getFullPath()
	{
		return fullPath;
	}

	public void setFullPath(String fullPath)
	{
		this.fullPath = fullPath == null ? "" : fullPath;
		int i = Math.max(this.fullPath.lastIndexOf('/'), this.fullPath.lastIndexOf('\\'));
		this.name = i >= 0 && i < this.fullPath.length() - 1 ? this.fullPath.substring(i + 1) : this.fullPath;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The separator the entry's full path uses: "\" when it has one and no "/". A path without
	 * either takes the one of the platform given (a platform name, a separator or a set type):
	 * "\" for Windows, else "/".
	 */
	public String getFileSeparator(String platform)
	{
		String path = fullPath.indexOf('\\') >= 0 || fullPath.indexOf('/') >= 0 ? fullPath : String.valueOf(platform);
		return path.indexOf('/') < 0 && (path.indexOf('\\') >= 0 || path.toLowerCase().startsWith("win")) ? "\\" : "/";
	}

	public String getDisplayName()
	{
		return displayName == null || displayName.length() == 0 ? name : displayName;
	}

	public String getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(String lastModified)
	{
		this.lastModified = lastModified;
	}

	public long getCheckSum()
	{
		return checkSum;
	}

	public void setCheckSum(long checkSum)
	{
		this.checkSum = checkSum;
	}

	public String getCrypto()
	{
		return crypto;
	}

	public void setCrypto(String crypto)
	{
		this.crypto = crypto;
	}

	public boolean isCompleted()
	{
		return completed;
	}

	public void setCompleted(boolean completed)
	{
		this.completed = completed;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}

	/** Size of the stored data; the same as getFileSize. */
	public long getDataSize()
	{
		return fileSize;
	}

	public long getOriginalFileSize()
	{
		return originalFileSize;
	}

	public void setOriginalFileSize(long originalFileSize)
	{
		this.originalFileSize = originalFileSize;
	}

	public int getNumOfDeltaMade()
	{
		return numOfDeltaMade;
	}

	public void setNumOfDeltaMade(int numOfDeltaMade)
	{
		this.numOfDeltaMade = numOfDeltaMade;
	}

	public int getDeltaBlockSize()
	{
		return deltaBlockSize;
	}

	public void setDeltaBlockSize(int deltaBlockSize)
	{
		this.deltaBlockSize = deltaBlockSize;
	}

	public String getExMailId()
	{
		return exMailId;
	}

	public void setExMailId(String exMailId)
	{
		this.exMailId = exMailId;
	}

	public String getExMailFrom()
	{
		return exMailFrom;
	}

	public void setExMailFrom(String exMailFrom)
	{
		this.exMailFrom = exMailFrom;
	}

	public String getExMailTo()
	{
		return exMailTo;
	}

	public void setExMailTo(String exMailTo)
	{
		this.exMailTo = exMailTo;
	}

	public String getExMailSubject()
	{
		return exMailSubject;
	}

	public void setExMailSubject(String exMailSubject)
	{
		this.exMailSubject = exMailSubject;
	}

	public String getExMailRecievedDate()
	{
		return exMailRecievedDate;
	}

	public String getExMailSentDate()
	{
		return exMailSentDate;
	}

	public String getFilePermission()
	{
		return filePermission;
	}

	public void setFilePermission(String filePermission)
	{
		this.filePermission = filePermission;
	}

	public String getExtType()
	{
		return extType;
	}

	public void setExtType(String extType)
	{
		this.extType = extType;
	}

	public String getActualOrgFileSize()
	{
		return actualOrgFileSize;
	}

	public void setActualOrgFileSize(String actualOrgFileSize)
	{
		this.actualOrgFileSize = actualOrgFileSize;
	}

	/** getActualOrgFileSize as a number; the original file size when it is not one. */
	public long getActualOrgFileSizeLong()
	{
		try
		{
			return Long.parseLong(actualOrgFileSize);
		}
		catch (NumberFormatException e)
		{
			return originalFileSize;
		}
	}

	public String getFullBackupFileSize()
	{
		return fullBackupFileSize;
	}

	public void setFullBackupFileSize(long fullBackupFileSize)
	{
		this.fullBackupFileSize = Long.toString(fullBackupFileSize);
	}

	public void setFullBackupFileSize(String fullBackupFileSize)
	{
		this.fullBackupFileSize = fullBackupFileSize;
	}

	public void setBackupStartTime(long backupStartTime)
	{
		this.backupStartTime = backupStartTime;
	}

	public void setLastCrcCheck(long lastCrcCheck)
	{
		this.lastCrcCheck = lastCrcCheck;
	}

	public void setLastBFSFileCheck(long lastBFSFileCheck)
	{
		this.lastBFSFileCheck = lastBFSFileCheck;
	}

	public boolean getCdp()
	{
		return cdp;
	}

	public void setCdp(boolean cdp)
	{
		this.cdp = cdp;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getReverseLink()
	{
		return reverseLink;
	}

	public void setReverseLink(String reverseLink)
	{
		this.reverseLink = reverseLink;
	}

	public void setExistAfter(String existAfter)
	{
		this.existAfter = existAfter;
	}

	public void setNextByJob(String nextByJob)
	{
		this.nextByJob = nextByJob;
	}

	/**
	 * An entry deleted by a later job: it exists after a job and a next job is recorded.
	 */
	public boolean isDeleted()
	{
		return nextByJob != null && nextByJob.length() > 0;
	}

	/** A delta of a file deleted later. */
	public boolean isDeltaDeleted()
	{
		return isDeleted() && (isDeltaFile() || isLink2Delta());
	}

	/** Marked deleted in the index without its data removed: the job it exists after is set. */
	public boolean isLogicallyDeleted()
	{
		return existAfter != null && existAfter.length() > 0 && !existAfter.equals(inBackupJob);
	}

	/**
	 * Whether the entry shows in listings: completed entries that are not temporary files.
	 */
	public boolean shouldBeListed()
	{
		return completed && !"FT".equals(type);
	}

	/** Data is kept encrypted inside the file (crypto set). */
	public boolean isEncryptedRaf()
	{
		return crypto != null && crypto.length() > 0 && !"0".equals(crypto);
	}

	/** Key name the data of this entry was encrypted with. */
	public String getEncryptKey()
	{
		return crypto;
	}

	public void setFullCrypto(String fullCrypto)
	{
		this.fullCrypto = fullCrypto;
	}

	public void setFullType(String fullType)
	{
		this.fullType = fullType;
	}

	public boolean getLatest()
	{
		return latest;
	}

	public void setLatest(boolean latest)
	{
		this.latest = latest;
	}

	public boolean isInIndex()
	{
		return inIndex;
	}

	public void setInIndex(boolean inIndex)
	{
		this.inIndex = inIndex;
	}

	public FileEntry getBfParent()
	{
		return bfParent;
	}

	public void setBfParent(FileEntry bfParent)
	{
		this.bfParent = bfParent;
	}

	public void setParentRestoreFile(FileEntry bfParent)
	{
		setBfParent(bfParent);
	}

	public void setLFS(FileSystemProxy lfs)
	{
		this.lfs = lfs;
	}

	public String getBSetPath()
	{
		return bSetPath;
	}

	public void setBSetPath(String bSetPath)
	{
		this.bSetPath = bSetPath;
	}

	public String getHashedPath()
	{
		return hashedPath;
	}

	public void setHashedPath(String hashedPath)
	{
		this.hashedPath = hashedPath;
	}

	public String getHashedName()
	{
		return hashedName;
	}

	public void setHashedName(String hashedName)
	{
		this.hashedName = hashedName;
	}

	/**
	 * The entry's file. An entry read from the index knows only the backup set path it is in
	 * (setBSetPath): its file is then the one the backup set keeps it in, in the folder of its job
	 * and parent path, by the name of its path, type and backup job, and the entry keeps it.
	 */
	public File getFile()
	{
		if (file == null && bSetPath.length() > 0)
			file = new File(BackupFileSystem.getBackupFolder(new File(bSetPath), inBackupJob, getParent()), BackupFileSystem2.hashFile(fullPath, type, backupJob));
		return file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	/**
	 * The file at the backup set path, hashed path and hashed name; kept as the entry's file
	 * when keep is set.
	 */
	public File getFile(boolean keep)
	{
		File f = new File(bSetPath + File.separator + hashedPath + File.separator + hashedName);
		if (keep)
			this.file = f;
		return f;
	}

	/** The content of the entry's file, read through the entry's file system when it has one. */
	public InputStream getInputStream() throws IOException
	{
		File f = file != null ? file : getFile();
		return lfs == null ? new FileInputStream(f) : lfs.openInputStream(f.getPath());
	}

	/** The attribute file kept beside the entry's file. */
	public File getExtFile()
	{
		return new File(file.getPath() + ".att");
	}

	public String getCanonicalPath()
	{
		return canonicalPath;
	}

	public void setCanonicalPath(String canonicalPath)
	{
		this.canonicalPath = canonicalPath;
	}

	public boolean isFileSystemObject()
	{
		return isFileSystemObjectType(fileSystemObjectType);
	}

	/**
	 * Links, junctions, named pipes and the like: every object type above directory (0), not a
	 * link (1) and file (2).
	 */
	public static boolean isFileSystemObjectType(byte type)
	{
		return type > 2;
	}

	public boolean isFileSystemObjectToDir()
	{
		return isFileSystemObject() && fileSystemObjectTargetType == 0;
	}

	public byte getFileSystemObjectType()
	{
		return fileSystemObjectType;
	}

	public void setFileSystemObjectType(byte fileSystemObjectType)
	{
		this.fileSystemObjectType = fileSystemObjectType;
	}

	public byte getFileSystemObjectTargetType()
	{
		return fileSystemObjectTargetType;
	}

	public void setFileSystemObjectTargetType(byte fileSystemObjectTargetType)
	{
		this.fileSystemObjectTargetType = fileSystemObjectTargetType;
	}

	public String getFileSystemObjectTargetPath()
	{
		return fileSystemObjectTargetPath;
	}

	public void setFileSystemObjectTargetPath(String fileSystemObjectTargetPath)
	{
		this.fileSystemObjectTargetPath = fileSystemObjectTargetPath;
	}

	public String getFileSystemObjectTargetCanonicalPath()
	{
		return fileSystemObjectTargetCanonicalPath;
	}

	public void setFileSystemObjectTargetCanonicalPath(String fileSystemObjectTargetCanonicalPath)
	{
		this.fileSystemObjectTargetCanonicalPath = fileSystemObjectTargetCanonicalPath;
	}

	/**
	 * Writes the header, padded to HEADER_SIZE bytes, to out, or over the start of the entry's
	 * file when out is null. logged tells whether the write is also logged for replication; it
	 * is kept in the header.
	 */
	public void writeHeader(boolean logged, DataOutput out) throws IOException
	{
		this.headerLogged = logged;
		byte[] b = toBytes();
		if (b.length + 4 > HEADER_SIZE)
			throw new IOException("[FileEntry.writeHeader] Header of " + fullPath + " exceeds " + HEADER_SIZE + " bytes");
		byte[] header = new byte[HEADER_SIZE];
		header[0] = (byte) (b.length >>> 24);
		header[1] = (byte) (b.length >>> 16);
		header[2] = (byte) (b.length >>> 8);
		header[3] = (byte) b.length;
		System.arraycopy(b, 0, header, 4, b.length);
		if (out != null)
		{
			out.write(header);
			return;
		}
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try
		{
			raf.seek(0);
			raf.write(header);
		}
		finally
		{
			raf.close();
		}
	}

	public void writeHeader(boolean logged, RandomAccessFile raf) throws IOException
	{
		writeHeader(logged, (DataOutput) raf);
	}

	private void readHeader(DataInput in) throws IOException
	{
		int len = in.readInt();
		if (len <= 0 || len + 4 > HEADER_SIZE)
			throw new IOException("[FileEntry.readHeader] Bad header length " + len);
		byte[] b = new byte[len];
		in.readFully(b);
		readFields(new DataInputStream(new ByteArrayInputStream(b)));
	}

	/**
	 * Writes the entry into buf at offset (only counts when buf is null) and returns the index
	 * after it.
	 */
	public int write(byte[] buf, int offset, int length) throws BytesException
	{
		byte[] b;
		try
		{
			b = toBytes();
		}
		catch (IOException e)
		{
			throw new BytesException("[FileEntry.write] " + e.getMessage(), e);
		}
		if (b.length > length)
			throw new BytesException("[FileEntry.write] " + b.length + " bytes > length=" + length);
		if (buf != null)
			System.arraycopy(b, 0, buf, offset, b.length);
		return offset + b.length;
	}

	public int parseBytes(byte[] buf, int offset, int length) throws BytesException
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(buf, offset, length);
		try
		{
			readFields(new DataInputStream(bin));
		}
		catch (IOException e)
		{
			throw new BytesException("[FileEntry.parseBytes] " + e.getMessage(), e);
		}
		// Rows are parsed from an index, so the entry is in it.
		inIndex = true;
		return offset + length - bin.available();
	}

	private byte[] toBytes() throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
		DataOutputStream out = new DataOutputStream(bout);
		out.writeByte(HEADER_VERSION);
		out.writeBoolean(headerLogged);
		out.writeUTF(str(type));
		out.writeUTF(str(backupJob));
		out.writeUTF(str(fullPath));
		out.writeUTF(str(lastModified));
		out.writeLong(checkSum);
		out.writeUTF(str(crypto));
		out.writeBoolean(completed);
		out.writeUTF(str(flags));
		out.writeLong(fileSize);
		out.writeLong(originalFileSize);
		out.writeUTF(str(inBackupJob));
		out.writeInt(numOfDeltaMade);
		out.writeInt(deltaBlockSize);
		out.writeUTF(str(fullBackupJob));
		out.writeUTF(str(exMailId));
		out.writeUTF(str(exMailFrom));
		out.writeUTF(str(exMailTo));
		out.writeUTF(str(exMailSubject));
		out.writeUTF(str(exMailRecievedDate));
		out.writeUTF(str(exMailSentDate));
		out.writeUTF(str(filePermission));
		out.writeUTF(str(extType));
		out.writeUTF(str(actualOrgFileSize));
		out.writeUTF(str(fullBackupFileSize));
		out.writeLong(backupStartTime);
		out.writeLong(lastCrcCheck);
		out.writeLong(lastBFSFileCheck);
		out.writeBoolean(cdp);
		out.writeLong(integrity);
		out.writeUTF(str(displayName));
		out.writeUTF(str(target));
		out.writeUTF(str(reverseLink));
		out.writeUTF(str(existAfter));
		out.writeUTF(str(nextByJob));
		out.writeByte(fileSystemObjectType);
		out.writeByte(fileSystemObjectTargetType);
		out.writeUTF(str(fileSystemObjectTargetPath));
		out.writeUTF(str(fileSystemObjectTargetCanonicalPath));
		out.writeUTF(str(canonicalPath));
		out.close();
		return bout.toByteArray();
	}

	private static String str(String s)
	{
		return s == null ? "" : s;
	}

	private void readFields(DataInput in) throws IOException
	{
		int version = in.readByte();
		if (version != HEADER_VERSION)
			throw new IOException("[FileEntry.readFields] Unknown version " + version);
		headerLogged = in.readBoolean();
		setType(in.readUTF());
		setBackupJob(in.readUTF());
		setFullPath(in.readUTF());
		lastModified = in.readUTF();
		checkSum = in.readLong();
		crypto = in.readUTF();
		completed = in.readBoolean();
		flags = in.readUTF();
		fileSize = in.readLong();
		originalFileSize = in.readLong();
		inBackupJob = in.readUTF();
		numOfDeltaMade = in.readInt();
		deltaBlockSize = in.readInt();
		fullBackupJob = in.readUTF();
		exMailId = in.readUTF();
		exMailFrom = in.readUTF();
		exMailTo = in.readUTF();
		exMailSubject = in.readUTF();
		exMailRecievedDate = in.readUTF();
		exMailSentDate = in.readUTF();
		filePermission = in.readUTF();
		extType = in.readUTF();
		actualOrgFileSize = in.readUTF();
		fullBackupFileSize = in.readUTF();
		backupStartTime = in.readLong();
		lastCrcCheck = in.readLong();
		lastBFSFileCheck = in.readLong();
		cdp = in.readBoolean();
		integrity = in.readLong();
		displayName = in.readUTF();
		target = in.readUTF();
		reverseLink = in.readUTF();
		existAfter = in.readUTF();
		nextByJob = in.readUTF();
		fileSystemObjectType = in.readByte();
		fileSystemObjectTargetType = in.readByte();
		fileSystemObjectTargetPath = in.readUTF();
		fileSystemObjectTargetCanonicalPath = in.readUTF();
		canonicalPath = in.readUTF();
	}

	public String toString()
	{
		return "[" + type + "] " + fullPath + " job=" + backupJob + " in=" + inBackupJob;
	}
}
