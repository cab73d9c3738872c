package com.ixdaria.obc.core.bset.rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One file's entry in a {@link BackupBlock}. The block writes its blocks after the request fields,
 * each under the name FILE1, FILE2 and so on, and adds their sizes under the same names. An entry
 * is written the way the request fields are (form-encoded): its path under the name itself, its
 * other values under the name followed by "_" and the value's name, and the data appended to it
 * since the last clear, Base64-encoded, as DATA.
 */
public class FileBlock
{
	private final Map values = new LinkedHashMap();

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	private long sequence = 1;

	private long processedBytes = 0;

	/**
	 * A new or updated file's data, sent in parts of the given sequence; the other values describe
	 * the file as the backup keeps it. The file tasks pass the file's last-modified time third
	 * (NewFileTask, UpdateFileTask, the checksum and delta sends); lastWriteDate comes empty. The
	 * slot after lastAccessed carries the file's permission (NewFileTask's originPermission,
	 * UpdateFileTask's fPermission), sent as FPMIT as the other blocks send it; the checksum of the
	 * data comes with the last part (see {@link #setChecksum}). The tasks pass a mail's ID, sender
	 * and recipient in the group, mode and owner slots, the ext type in fileType, and of a link its
	 * target path in key, its target's canonical path in updateType and its target's type in
	 * compressLevel, and the block size of the file's checksums (-1: none made) as DELTA_BLOCK_SIZE;
	 * each goes under the name the server's file list gives it back under.
	 */
	public FileBlock(String path, String backupJob, long lastModified, String crypto, String version, long sequence, long fileSize, String type,
		int deltaBlockSize, String lastWriteDate, String group, String mode, String owner, String extendedAttributes, String created,
		String lastAccessed, String permission, String fileType, long attributes, String sourcePath, byte specialType, String key,
		String updateType, byte compressLevel, long jobStartTime, long totalFiles, long totalBytes, long uploadedBytes, String fullPath)
	{
		this.sequence = sequence;
		put("", path);
		put("BACKUP_JOB", backupJob);
		put("TYPE", type);
		put("SEQ", sequence);
		put("OSIZE", fileSize);
		put("DELTA_BLOCK_SIZE", deltaBlockSize);
		put("CRYPTO", crypto);
		put("LAST_MODIFIED", lastModified);
		put("FPMIT", permission);
		put("ETYPE", fileType);
		put("MID", group);
		put("MFROM", mode);
		put("MTO", owner);
		put("OBJECT_TYPE", Byte.toString(specialType));
		put("OBJECT_TARGET_PATH", key);
		put("OBJECT_TARGET_CANONICAL_PATH", updateType);
		put("OBJECT_TARGET_TYPE", Byte.toString(compressLevel));
	}

	/**
	 * A file moved, or copied, from the given path of the given job to another path.
	 */
	public FileBlock(String backupJob, String fromJob, String fromPath, String index, String toPath, String permission, String extType,
		String version, long allCount, long newCount, long bytes, long totalSize)
	{
		put("", toPath);
		put("BACKUP_JOB", backupJob);
		put("FROM_FILE", fromPath);
		put("FROM_BJOB", fromJob);
		put("FPMIT", permission);
		put("ETYPE", extType);
	}

	/**
	 * A file deleted in the given job; the job that last backed it up is named too.
	 */
	public FileBlock(String path, String backupJob, long lastModified, String version, String fileType, String lastBackupJob, long fileCount,
		long fileSize, long bytes, long time)
	{
		put("", path);
		put("BACKUP_JOB", backupJob);
		put("LAST_MODIFIED", lastModified);
		put("FTYPE", fileType);
		put("P_BJOB", lastBackupJob);
	}

	/**
	 * A file whose permission changed in the given job.
	 */
	public FileBlock(String backupJob, String permission, String fileType, String path, long lastModified, String extType, long fileSize,
		long fileCount, long totalSize, long uploadSize, long uploadCount)
	{
		put("", path);
		put("BACKUP_JOB", backupJob);
		put("FPMIT", permission);
		put("FTYPE", fileType);
		put("LAST_MODIFIED", lastModified);
		put("ETYPE", extType);
		put("OSIZE", fileSize);
	}

	private void put(String name, Object value)
	{
		if (value != null)
		{
			values.put(name, value.toString());
		}
	}

	public String getPath()
	{
		return (String) values.get("");
	}

	public long getSequence()
	{
		return sequence;
	}

	/**
	 * Adds data to what the next write sends.
	 */
	public void append(byte[] buffer, int offset, int length)
	{
		data.write(buffer, offset, length);
	}

	/**
	 * Drops the data appended; the file's next part goes in a block of the next sequence.
	 */
	public void clear()
	{
		data.reset();
	}

	public void setProcessedBytes(long processedBytes)
	{
		this.processedBytes = processedBytes;
	}

	public long getProcessedBytes()
	{
		return processedBytes;
	}

	/**
	 * The checksum of the file's data, sent with its last part.
	 */
	public void setChecksum(long checksum)
	{
		put("CHECKSUM", Long.toString(checksum));
	}

	/**
	 * Bytes of data appended since the last clear.
	 */
	public int size()
	{
		return data.size();
	}

	/**
	 * Size in bytes of what write writes under the given name.
	 */
	public int size(String name)
	{
		return toBytes(name).length;
	}

	/**
	 * Writes this entry under the given name and returns the number of bytes written.
	 */
	public int write(String name, OutputStream out) throws IOException
	{
		byte[] b = toBytes(name);
		out.write(b);
		return b.length;
	}

	private byte[] toBytes(String name)
	{
		StringBuffer buf = new StringBuffer();
		for (Iterator i = values.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			String key = "".equals(e.getKey()) ? name : name + "_" + e.getKey();
			buf.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode((String) e.getValue(), StandardCharsets.UTF_8)).append('&');
		}
		if (data.size() > 0)
		{
			buf.append(name).append("_DATA=").append(URLEncoder.encode(Base64.getEncoder().encodeToString(data.toByteArray()), StandardCharsets.UTF_8)).append('&');
		}
		return buf.toString().getBytes(StandardCharsets.UTF_8);
	}
}
