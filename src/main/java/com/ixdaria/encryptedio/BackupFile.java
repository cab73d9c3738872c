package com.ixdaria.encryptedio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * A file of the source being backed up, as the change table keeps it: the index entry it is to
 * become, the path it is read from (sourcePath) and the task found for it.
 */
public class BackupFile extends FileEntry
{
	private String sourcePath = "";
	private String checksumPath;
	private String refFile;
	private FileTaskType taskType;
	private FileTaskType status;
	// The links of the change queue (BackupFileList): "ROOT_KEY" links to no further entry.
	private String prevKey = "ROOT_KEY";
	private String nextKey = "ROOT_KEY";
	private boolean processed;
	private boolean forcedUpdate;

	private boolean newFile = false;

	public BackupFile(String type, String backupJob, String fullPath, String lastModified, long checkSum, String crypto,
		boolean completed, String flags, long fileSize, long originalFileSize, String inBackupJob, int numOfDeltaMade,
		int deltaBlockSize, String fullBackupJob, String exMailId, String exMailFrom, String exMailTo, String exMailSubject,
		String exMailRecievedDate, String exMailSentDate, String filePermission, String extType, String actualOrgFileSize,
		String fullBackupFileSize, String displayName, String sourcePath)
	{
		super(null, type, backupJob, fullPath, lastModified, checkSum, crypto, completed, flags, fileSize, originalFileSize,
			inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob, exMailId, exMailFrom, exMailTo, exMailSubject,
			exMailRecievedDate, exMailSentDate, filePermission, extType, actualOrgFileSize, fullBackupFileSize,
			System.currentTimeMillis(), 0L, -1L, false, -1L, displayName);
		this.sourcePath = sourcePath;
	}

	/**
	 * An entry read back from a file list, with all fields of the index record.
	 */
	public BackupFile(FileSystemProxy lfs, String type, String backupJob, String fullPath, String lastModified, long checkSum,
		String crypto, boolean completed, String flags, long fileSize, long originalFileSize, String inBackupJob, int numOfDeltaMade,
		int deltaBlockSize, String fullBackupJob, String exMailId, String exMailFrom, String exMailTo, String exMailSubject,
		String exMailRecievedDate, String exMailSentDate, String filePermission, String extType, String actualOrgFileSize,
		String fullBackupFileSize, long backupStartTime, long lastCrcCheck, long lastBFSFileCheck, boolean cdp, long integrity,
		String displayName)
	{
		super(lfs, type, backupJob, fullPath, lastModified, checkSum, crypto, completed, flags, fileSize, originalFileSize,
			inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob, exMailId, exMailFrom, exMailTo, exMailSubject,
			exMailRecievedDate, exMailSentDate, filePermission, extType, actualOrgFileSize, fullBackupFileSize,
			backupStartTime, lastCrcCheck, lastBFSFileCheck, cdp, integrity, displayName);
	}

	public BackupFile()
	{
	}

	/**
	 * Reads the file's entry from the header at the start of the file.
	 */
	public BackupFile(File hdr, FileSystemProxy lfs) throws IOException
	{
		super(hdr, lfs);
	}

	/** The entry that sorts before every entry of the type at the path. */
	public static BackupFile getPathMin(String path, String type)
	{
		return new BackupFile(FileEntry.getPathMin(path, type));
	}

	/** The entry that sorts after every entry of the type at the path. */
	public static BackupFile getPathMax(String path, String type)
	{
		return new BackupFile(FileEntry.getPathMax(path, type));
	}

	public BackupFile(FileEntry e)
	{
		super(e);
		if (e instanceof BackupFile)
			copyOwn((BackupFile) e);
	}

	public BackupFile(BackupFile f)
	{
		super(f);
		copyOwn(f);
	}

	private void copyOwn(BackupFile f)
	{
		this.sourcePath = f.sourcePath;
		this.checksumPath = f.checksumPath;
		this.refFile = f.refFile;
		this.taskType = f.taskType;
		this.status = f.status;
		this.prevKey = f.prevKey;
		this.nextKey = f.nextKey;
		this.processed = f.processed;
		this.forcedUpdate = f.forcedUpdate;
		this.newFile = f.newFile;
	}

	public void copyFrom(BackupFile f)
	{
		super.copyFrom(f);
		copyOwn(f);
	}

	/**
	 * As a row of the change table the entry keeps, after the index record, what it is read from
	 * and the task found for it, which the table's reader acts on.
	 */
	public int write(byte[] buf, int offset, int length) throws BytesException
	{
		int idx = super.write(buf, offset, length);
		byte[] b = ownBytes();
		if (idx + b.length > offset + length)
			throw new BytesException("[BackupFile.write] " + (idx + b.length - offset) + " bytes > length=" + length);
		if (buf != null)
			System.arraycopy(b, 0, buf, idx, b.length);
		return idx + b.length;
	}

	public int parseBytes(byte[] buf, int offset, int length) throws BytesException
	{
		int idx = super.parseBytes(buf, offset, length);
		if (idx >= offset + length)
			return idx;
		ByteArrayInputStream bin = new ByteArrayInputStream(buf, idx, offset + length - idx);
		DataInputStream in = new DataInputStream(bin);
		try
		{
			sourcePath = in.readUTF();
			checksumPath = in.readBoolean() ? in.readUTF() : null;
			refFile = in.readBoolean() ? in.readUTF() : null;
			byte t = in.readByte();
			taskType = t < 0 ? null : FileTaskType.VALUES[t];
			t = in.readByte();
			status = t < 0 ? null : FileTaskType.VALUES[t];
			prevKey = in.readUTF();
			nextKey = in.readUTF();
			processed = in.readBoolean();
			forcedUpdate = in.readBoolean();
			newFile = in.readBoolean();
			if (in.readBoolean())
				setFile(new File(in.readUTF()));
		}
		catch (IOException e)
		{
			throw new BytesException("[BackupFile.parseBytes] " + e.getMessage(), e);
		}
		return offset + length - bin.available();
	}

	private byte[] ownBytes() throws BytesException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream(128);
		DataOutputStream out = new DataOutputStream(bout);
		try
		{
			out.writeUTF(sourcePath == null ? "" : sourcePath);
			out.writeBoolean(checksumPath != null);
			if (checksumPath != null)
				out.writeUTF(checksumPath);
			out.writeBoolean(refFile != null);
			if (refFile != null)
				out.writeUTF(refFile);
			out.writeByte(taskType == null ? -1 : taskType.ordinal());
			out.writeByte(status == null ? -1 : status.ordinal());
			out.writeUTF(prevKey == null ? "" : prevKey);
			out.writeUTF(nextKey == null ? "" : nextKey);
			out.writeBoolean(processed);
			out.writeBoolean(forcedUpdate);
			out.writeBoolean(newFile);
			out.writeBoolean(super.getFile() != null);
			if (super.getFile() != null)
				out.writeUTF(super.getFile().getPath());
		}
		catch (IOException e)
		{
			throw new BytesException("[BackupFile.write] " + e.getMessage(), e);
		}
		return bout.toByteArray();
	}

	/** Link types of the file system objects (junctions, symbolic and file links). */
	public static boolean isLink(byte type)
	{
		return type == 16 || type == 17 || type == 18 || type == 33 || type == 49 || type == 50;
	}

	/** Same as isLink. */
	public static boolean isLinkType(byte type)
	{
		return isLink(type);
	}

	/**
	 * Object types a changed entry can be updated to in place: a file (2) and the link types. A
	 * change to any other type is stored as a deletion plus a new entry.
	 */
	public static boolean isSupportedType(byte type)
	{
		return type == 2 || isLink(type);
	}

	public String getSourcePath()
	{
		return sourcePath;
	}

	public void setSourcePath(String sourcePath)
	{
		this.sourcePath = sourcePath;
	}

	/**
	 * The path the task works from, as its messages show it: for a move or copy the path it starts
	 * from (sourcePath), else the entry's own path.
	 */
	public String getRelativePath()
	{
		return getBackupFileName();
	}

	/**
	 * The file the task works from: the local file an upload reads, or the backed-up path a move
	 * or copy starts from (sourcePath); the entry's own path when none is set.
	 */
	public String getBackupFileName()
	{
		return sourcePath == null || sourcePath.length() == 0 ? getFullPath() : sourcePath;
	}

	/**
	 * The task's temporary checksum file, sent and then deleted by the update tasks (never the
	 * source file: they delete it when done); null when the entry has none.
	 */
	public File getSnapshotFile()
	{
		return getChecksumFile();
	}

	/** Same as getSnapshotFile: the checksum file before encryption, deleted after sending. */
	public File getNonEncryptedFile()
	{
		return getChecksumFile();
	}

	/**
	 * The file an update uploads: the delta file once one is made for the entry (setFile), else the
	 * file the task works from.
	 */
	public String getDeltaFile()
	{
		return super.getFile() != null ? super.getFile().getPath() : getBackupFileName();
	}

	/** The file a task copies: the delta file once one is made for the entry (setFile), else the source file. */
	public File getFile()
	{
		return super.getFile() != null || sourcePath == null || "".equals(sourcePath) ? super.getFile() : new File(sourcePath);
	}

	public void setChecksumPath(String checksumPath)
	{
		this.checksumPath = checksumPath;
	}

	public File getChecksumFile()
	{
		return checksumPath == null ? null : new File(checksumPath);
	}

	/** Only the checksum of the file is sent, not its data. */
	public boolean isChecksumOnly()
	{
		return isChecksumPairFile();
	}

	/** The stored full backup failed its check (checksum -2). */
	public boolean isCorrupted()
	{
		return getCheckSum() == -2;
	}

	public boolean isForcedUpdate()
	{
		return forcedUpdate;
	}

	/**
	 * The reference file whose checksum stands in for this file's until its own is made.
	 */
	public void setRefFile(String refFile)
	{
		this.refFile = refFile;
	}

	public boolean hasGuessChecksum()
	{
		return refFile != null && new File(refFile).exists();
	}

	public long getGuessChecksumSize()
	{
		return hasGuessChecksum() ? new File(refFile).length() : 0L;
	}

	public FileTaskType getTaskType()
	{
		return taskType;
	}

	public void setTaskType(FileTaskType taskType)
	{
		this.taskType = taskType;
	}

	public void setStatus(FileTaskType status)
	{
		this.status = status;
	}

	public String getPrevKey()
	{
		return prevKey;
	}

	public void setPrevKey(String prevKey)
	{
		this.prevKey = prevKey;
	}

	public String getNextKey()
	{
		return nextKey;
	}

	public void setNextKey(String nextKey)
	{
		this.nextKey = nextKey;
	}

	public void markProcessed(boolean processed)
	{
		this.processed = processed;
	}
	/** The last-modified time as a number; 0 when it is not one. */
	public long getLongLastModified()
	{
		try
		{
			return Long.parseLong(getLastModified());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** Object types that carry no data of their own to make a delta of: links, pipes and the like. */
	public static boolean isSpecialType(byte type)
	{
		return isFileSystemObjectType(type);
	}

	/** Object types a restore writes straight to their path: the same as isSpecialType. */
	public static boolean usesDirectOutput(byte type)
	{
		return isSpecialType(type);
	}

	/** The file's next upload is a full one: its delta count starts again. */
	public void resetDelta()
	{
		setNumOfDeltaMade(0);
	}

	/** Whether the server has no copy of the file yet. */
	public void setNewFile(boolean newFile)
	{
		this.newFile = newFile;
	}
}
