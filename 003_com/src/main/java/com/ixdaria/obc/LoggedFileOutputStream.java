/*
 * Output stream that either writes a local file or carries a caller-supplied mirror stream, and
 * reports the file entry to its FileStore on close. With no mirror stream it opens a
 * FileOutputStream, appending or truncating; writes go only to that file stream. While the store
 * reports closed and preserveTime is set, each written chunk is also passed to copyChunk. close
 * runs once and calls writeEntryWithName in a finally block.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.DebugLog;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class LoggedFileOutputStream extends OutputStream implements DebugAware
{
	private OutputStream fileStream = null, mirrorStream = null;
	private FileStore fileHandler;
	private boolean closed = false;
	private String fileName;
	private boolean preserveTime = true;
	
	LoggedFileOutputStream(FileStore fileHandler, String name, boolean append, OutputStream outputStream, boolean preserveTime) throws FileNotFoundException
	{
		if (DEBUG) DebugLog.log(DateUtil.getTimestamp() + Thread.currentThread().getName() + " Opening file " + name);
		
		this.fileHandler = fileHandler;
		
		this.fileName = name;
		this.mirrorStream = outputStream;

		if (outputStream == null)
		{
			fileStream = new FileOutputStream(name,append);
		}
		
		this.preserveTime = preserveTime;
	}
	
	public final void write(final int operationCode) throws IOException
	{
		// The single byte is wrapped in a one-element array so every write funnels through the
		// three-argument form.
		byte data[] = new byte[1];
		data[0] = (byte)operationCode;
		this.write(data,0,data.length);
	}

	public final void write(final byte data[]) throws IOException
	{
		this.write(data,0,data.length);
	}
	
	public final void write(final byte data[], final int start, final int length) throws IOException
	{
		if (fileStream != null)
		{
			fileStream.write(data,start,length);
			
			// This branch only runs when no mirror stream was given, so mirrorStream is null here;
			// the chunk is copied into an array of exactly length bytes so copyChunk gets offset
			// 0.
			if (fileHandler.isClosed() && preserveTime)
			{
				final byte dataCopy[] = new byte[length];
				System.arraycopy(data, start, dataCopy, 0, length);
				fileHandler.copyChunk(mirrorStream, fileName, dataCopy, 0, dataCopy.length);
			}
		}
	}

	public final void flush() throws IOException
	{
		if (fileStream != null) fileStream.flush();
		if (mirrorStream != null) mirrorStream.flush();
	}

	public final synchronized void close() throws IOException
	{
		if (DEBUG) DebugLog.log(DateUtil.getTimestamp() + Thread.currentThread().getName() + " Closing file " + fileName);
		
		// A second close returns here, so the entry is reported only once.
		if (closed) return;
		
		// Defaults to now and is replaced by the file's on-disk time only when the store is closed
		// and preserveTime is set; currentSize stays 0.
		long lastModified = System.currentTimeMillis();
		long currentSize = 0;
		try
		{
			if (fileStream != null) fileStream.close();
			
			if (fileHandler.isClosed() && preserveTime)
			{
				lastModified = new File(fileName).lastModified();
				
				final Date date = new Date(lastModified); 
				if (DEBUG) DebugLog.log("Setting last modified time of file " + fileName + " to " + date);
			}
		}
		finally
		{
			// In finally so the entry is reported even if closing the file throws; closed is set
			// after it, so if writeEntryWithName throws a later close tries again.
			fileHandler.writeEntryWithName(fileName, lastModified, (byte) 0, currentSize, mirrorStream, preserveTime,	"closing file: " + fileName);

			closed = true;
		}
	}
}
