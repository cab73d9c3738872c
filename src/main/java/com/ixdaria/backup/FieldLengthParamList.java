/*
 * Builds the named fields of one file entry as headers of the base class, with each constructor
 * setting a different group of fields. Every field passes through setParam, which records its name
 * once so clear can later null it, and keeps FILE_NAME's value for getFileName. Appended content
 * accumulates in a byte buffer and is re-encoded whole into DATA on each append. size reports the
 * base class's header size, so it grows with every field and append.
 */
package com.ixdaria.backup;

import com.ixdaria.net.RequestHeaders;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;

/**
 * One file entry of a backup command: its named fields, and the file content appended to it as
 * DATA (Base64). A command sends each entry as one of its FILEn fields.
 */
public class FieldLengthParamList extends RequestHeaders
{
	/**
	 * Names set so far, in first-set order and without duplicates; clear walks this list.
	 */
	private ArrayList names = new ArrayList();

	/**
	 * Created on the first append and dropped again by clear.
	 */
	private ByteArrayOutputStream data = null;

	/**
	 * Null until a FILE_NAME field is set; clear does not reset it.
	 */
	private String fileName = null;

	public FieldLengthParamList(String pathname, String backupJob, long lastModified, String encoding, String agentVersion, long arcFileIdx, long originalSize,
		String type, int dbSize, String parentBackupJob, String fpmit, String etype, long aosize)
	{
		// The six mail fields are sent empty.
		this(pathname, backupJob, lastModified, encoding, agentVersion, arcFileIdx, originalSize, type, dbSize, parentBackupJob, "", "", "", "", "", "", fpmit, etype, aosize);
	}

	/**
	 * Entry named only by its remote relative name, with no checksum, size or sequence fields.
	 */
	public FieldLengthParamList(String remoteRelName, String backupJob, long lastModified, String agentVersion, String type)
	{
		setParam("FILE_NAME", remoteRelName);
		setParam("BACKUP_JOB", backupJob);
		setParam("LAST_MODIFIED", Long.toString(lastModified));
		setParam("CLIENT_VERSION", agentVersion);
		setParam("TYPE", type);
	}

	/**
	 * Entry that carries FROM_FILE and TO_FILE within one job and has no FILE_NAME, so getFileName
	 * stays null.
	 */
	public FieldLengthParamList(String backupJob, String fromFile, String toFile, long lastModified, String agentVersion, String fpmit, String etype, long aosize)
	{
		setParam("BACKUP_JOB", backupJob);
		setParam("FROM_FILE", fromFile);
		setParam("TO_FILE", toFile);
		setParam("LAST_MODIFIED", Long.toString(lastModified));
		setParam("CLIENT_VERSION", agentVersion);
		setParam("FPMIT", fpmit);
		setParam("ETYPE", etype);
		setParam("AOSIZE", Long.toString(aosize));
	}

	/**
	 * Entry naming both a source job and file and a target job and file, plus the client version.
	 */
	public FieldLengthParamList(String backupJob, String fromBackupJob, String fromFile, String toBackupJob, String toFile, String agentVersion)
	{
		setParam("BACKUP_JOB", backupJob);
		setParam("FROM_BJOB", fromBackupJob);
		setParam("FROM_FILE", fromFile);
		setParam("TO_BJOB", toBackupJob);
		setParam("TO_FILE", toFile);
		setParam("CLIENT_VERSION", agentVersion);
	}

	/**
	 * The full entry: file, job, time, checksum placeholder, sequence, sizes, encoding, type,
	 * parent job, the mail fields and FPMIT, ETYPE and AOSIZE.
	 */
	public FieldLengthParamList(String pathname, String backupJob, long lastModified, String encoding, String agentVersion, long arcFileIdx, long originalSize,
		String type, int dbSize, String parentBackupJob, String mid, String from, String to, String receivedDate, String sentDate, String subject, String fpmit, String etype, long aosize)
	{
		setParam("FILE_NAME", pathname);
		setParam("BACKUP_JOB", backupJob);
		setParam("LAST_MODIFIED", Long.toString(lastModified));
		// Until setChecksum gives the real value.
		setParam("CHECKSUM", "-1");
		setParam("SEQ", Long.toString(arcFileIdx));
		setParam("OSIZE", Long.toString(originalSize));
		setParam("CRYPTO", encoding);
		setParam("CLIENT_VERSION", agentVersion);
		setParam("TYPE", type);
		setParam("DBSIZE", Integer.toString(dbSize));
		setParam("P_BJOB", parentBackupJob);
		setParam("MID", mid);
		setParam("MFROM", from);
		setParam("MTO", to);
		setParam("MSUB", subject);
		setParam("MRDATE", receivedDate);
		setParam("MSDATE", sentDate);
		setParam("FPMIT", fpmit);
		setParam("ETYPE", etype);
		setParam("AOSIZE", Long.toString(aosize));
	}

	public FieldLengthParamList(String backupJob, String fpmit, String type, String filename, long lastmodified, String etype, long aosize)
	{
		setParam("FILE_NAME", filename);
		setParam("BACKUP_JOB", backupJob);
		setParam("TYPE", type);
		setParam("FPMIT", fpmit);
		setParam("ETYPE", etype);
		setParam("AOSIZE", Long.toString(aosize));
		setParam("LAST_MODIFIED", Long.toString(lastmodified));
	}

	private void setParam(String name, String value)
	{
		// A name set twice is listed once, and the header takes the later value, as CHECKSUM goes
		// from -1 to the value given to setChecksum.
		if (!names.contains(name))
		{
			names.add(name);
		}
		if ("FILE_NAME".equals(name))
		{
			fileName = value;
		}
		setHeader(name, value);
	}

	public final void setChecksum(long checksum)
	{
		setParam("CHECKSUM", Long.toString(checksum));
	}

	public final void setCompressedSize(long compressedSize)
	{
		setParam("CSIZE", Long.toString(compressedSize));
	}

	public final void setBackupTime(String backupTime)
	{
		setParam("BACKUP_TIME", backupTime);
	}

	public final void setBlockChecksum(String checksum)
	{
		setParam("BLOCK_CHECKSUM", checksum);
	}

	public final void setFileChecksum(String checksum)
	{
		setParam("FILE_CHECKSUM", checksum);
	}

	/**
	 * The bytes are copied, so the caller may reuse its buffer.
	 */
	public final void appendData(byte[] buf, int offset, int length)
	{
		if (data == null)
		{
			data = new ByteArrayOutputStream();
		}
		data.write(buf, offset, length);
		// The whole buffer is encoded again each time, so appending one byte and then another
		// leaves DATA as the four-character encoding of both bytes, not two padded four-character
		// pieces.
		setParam("DATA", Base64.getEncoder().encodeToString(data.toByteArray()));
	}

	public final String getFileName()
	{
		return fileName;
	}

	/**
	 * Size in bytes of the entry as sent.
	 */
	public final int size()
	{
		// Every field, DATA included, is a header, so this counts them all.
		return getHeaderSize();
	}

	public final int getEntrySize()
	{
		return size();
	}

	/**
	 * Drops every field and the data.
	 */
	public final void clear()
	{
		Iterator it = names.iterator();
		while (it.hasNext())
		{
			// Each name ever set is passed with null; the list itself is kept, so later calls to
			// setParam don't add those names again.
			setHeader((String) it.next(), null);
		}
		data = null;
	}
}
