package com.ixdaria.obc;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/** AFT data file whose rows are addressed by their offset. */
class DataFile implements AftDebugFlags
{
	/** Size of a single record */
	private int			recordSize;
	
	/** True if open() has been called successfully, false otherwise */
	private boolean	opened = false;
	
	/** True if close() has been called successfully, false otherwise */
	private boolean closed = false;

	/** Row used to create new rows */
	private DataRow	rowFactory;
	
	/** Row writer flushed together with the index file */
	private FileHeader3 rowWriter;
	
	/** Indexed file which stores the header and the rows */
	private RandomAccessStore indexFile;	
	
	/** This file */
	private File file;
	
	/** The length of this file */
	private long length;
	
	/** 
	 * Ctor - Initialises the data file
	 * @param f File to be created or opened
	 * @param recordSize Size of a single record
	 * @param rowDelegate Row used to create new rows
	 */
	public DataFile(File f, int recordSize, DataRow rowDelegate)
	{
		file = f;
		this.recordSize = recordSize;
		rowFactory = rowDelegate;
	}

	public final void open() throws EOFException
	{
		// The index file is not opened here; it comes from setIndexFile. Calling open again after
		// close is allowed.
		rowWriter = new FileHeader3(this, false);
		opened = true;
		closed = false;
	}
	
	/**
	 * Closes this file for content access and content index access.
	 * @throws IOException Error occured whilst performing update on file.
	 */
	public final synchronized void close(boolean force) throws IOException
	{
		// Closing a file that isn't open does nothing. Afterwards every row operation throws until
		// open() is called again.
		if (! opened) return;
		
		if (debug) System.out.println(DateUtil.getLogTimestamp()+"[AFTDataFile.close] Close "+file.getPath());
		
		// Flush all updates first if requested
		if (force) flush();
		
		// Then close the index file
		if (indexFile != null) indexFile.closeFile(force);
		
		opened = false;
		closed = true;
	}
	
	/**
	 * Add the row into the data file and returns the offset to it. The row is written
	 * at the end of the file.
	 */
	public final synchronized long add(DataRow row) throws IOException
	{
		if (! opened)
		{
			String message = "[AFTDataFile.add] '"+file.getPath()+"' has not been opened";
			throw new IOException(message);
		}
		if (closed)
		{
			String message = "[AFTDataFile.add] '"+file.getPath()+"' has been closed already";
			throw new IOException(message);
		}
		if (debug) System.out.println(DateUtil.getLogTimestamp()+"[AFTDataFile.add] Adding ... "+Long.toHexString(length) + " Row="+row.toString());
		
		// Add record to the index and track the offset of the record
		row.setOffset(length);
		// The offset returned is the length before this write, and length then moves to the
		// pointer after it, so the next row follows this one.
		row.writeRow(indexFile);
		
		// Record the new length of this index
		length = indexFile.getFilePointer();
		
		if (debug) System.out.println(DateUtil.getLogTimestamp()+"[AFTDataFile.add] Added Offset=0x"+Long.toHexString(length) + " Row="+row.toString());
		return row.getOffset();
	}

	/**
	 * Deletes a row from the data file
	 * @param dataId The offset of the row
	 * @throws IOException If error accessing the file
	 */
	public final synchronized void delete(long dataId) throws IOException
	{
		// Rows are only marked, never removed, so length never shrinks; seekRow later skips marked
		// rows.
		if (! opened)
		{
			String message = "[AFTDataFile.delete] '"+file.getPath()+"' has not been opened";
			throw new IOException(message);
		}
		if (closed)
		{
			String message = "[AFTDataFile.delete] '"+file.getPath()+"' has been closed already";
			throw new IOException(message);
		}

		// Read the data row at the offset
		DataRow row = getRow(dataId);
		
		// Now mark and write it to the index file
		row.markAndWrite(indexFile);
		
		if (debug) System.out.println("Deleted Offset=0x"+Long.toHexString(dataId) + " File="+ file.getName()+" " + row.toString());
	}
	
	/** Marks the given row as a deleted row */
	public final synchronized void deleteRow(DataRow row) throws IOException
	{
		// Relies on the row's offset having been set by add, getRow or seekRow.
		delete(row.getOffset());		
	}
	
	/**
	 * Seeks to the next undeleted data file and returns the offset
	 * @param startOffset Offset to start seek
	 * @param row Row to which seek information will be put
	 * @return The current file pointer if there is an undeleted row, -1 otherwise
	 * @throws IOException If error occurs moving offset
	 */
	public final synchronized long seekRow(long startOffset, DataRow row) throws IOException
	{
		// Starts below 16 are raised to 16, so 0 scans from the first row. The result is the
		// pointer just past the unmarked row, so it can be passed back to continue the scan; the
		// row holds the data read.
		if (! opened)
		{
			String message = "[AFTDataFile.list] '"+file.getPath()+"' has not been opened";
			throw new IOException(message);
		}
		if (closed)
		{
			String message = "[AFTDataFile.list] '"+file.getPath()+"' has been closed already";
			throw new IOException(message);
		}

		// If the offset already points at the data section, go straight to the data section.
		// Else, go to the very beginning of the data point
		if (startOffset < 16L) startOffset = 16L;
		
		// For all records from this offset to the end of the file, walk it until an undeleted row is 
		// available
		while (startOffset < length)
		{
			// Position the file point to the given startOffset
			row.setOffset(startOffset);
			
			// Read one row from the file, it is possible that this row is a deleted row
			row.readRow(indexFile);
			
			// Increment the start offset for next run for seek
			if (! row.isMarked())
			{
				// If not marked, then this offset points to a undeleted row, return this offset
				return indexFile.getFilePointer();
			}
			else
			{
				// readRow must move the pointer past startOffset, or this loop never ends.
				startOffset = indexFile.getFilePointer();
			}
		}
		// We have reached the end of the file
		return -1;
	}
	
	/**
	 * Deletes this data file
	 * @throws IOException If error occurs during deletion
	 */
	public final synchronized void deleteFile() throws IOException
	{
		// Only an open file is refused; one never opened can be deleted. The index file is closed
		// without flushing before the delete.
		if (! closed && opened)
		{
			String message = "[AFTDataFile.deleteFile] '"+file.getPath()+"' has not been closed";
			throw new IOException(message);
		}
		
		if (debug) System.out.println(DateUtil.getLogTimestamp()+"[AFTDataFile.deleteFile] Delete "+file.getPath());
		
		// Close the file just in case
		if (indexFile != null) indexFile.closeFile(false);
		if (file != null) file.delete();
	}
	
	public final synchronized DataRow getRow(long dataId) throws IOException
	{
		if (! opened)
		{
			String message = "[AFTDataFile.get] '"+file.getPath()+"' has not been opened";
			throw new IOException(message);
		}
		if (closed)
		{
			String message = "[AFTDataFile.get] '"+file.getPath()+"' has been closed already";
			throw new IOException(message);
		}

		try
		{
			// Create a new row
			DataRow row = (DataRow )rowFactory.next();
			
			// Read the row
			row.setOffset(dataId);
			row.readRow(indexFile);
			
			// Return the row with the data
			return row;
		} 
		catch (IOException e)
		{
			// Only the original message is kept, together with the thread and the absolute path.
			String message = Thread.currentThread()+"[AFTDataFile.get] Error getting row from"+
				" File='"+
				file.getAbsolutePath()+"'"+ 
				" Reason="+
				e.getMessage();
			throw new IOException(message);
		}
	}
	
	public final synchronized long getLength() { return length; }

	/** Flush the row writer and the index file */
	public final synchronized void flush() throws IOException
	{
		if (! opened)
		{
			String message = "[AFTDataFile.flush] '"+file.getPath()+"' has not been opened";
			throw new IOException(message);
		}
		if (closed)
		{
			String message = "[AFTDataFile.flush] '"+file.getPath()+"' has been closed already";
			throw new IOException(message);
		}

		if (indexFile != null) 
		{
			// The row writer is flushed before the index file, and both only once an index file
			// has been set.
			rowWriter.flush();
			indexFile.flush2();
		}
	}

	/** Set the indexFile attribute */
	static final RandomAccessStore setIndexFile(DataFile owner, RandomAccessStore iFile)
	{
		// Returns the file so a caller can assign and use it in one expression.
		owner.indexFile = iFile;
		return iFile;
	}
	
	/** Returns the file attribute  */
	static final File getFile(DataFile owner) { return owner.file; }
	
	/** Returns the record size  */
	static final int getRecordSize(DataFile owner) { return owner.recordSize; }

	/** Returns the indexFile attribute  */
	static final RandomAccessStore getIndexFile(DataFile owner) { return owner.indexFile; }
	
	/** Returns the length attribute  */
	static final long getLength(DataFile owner) { return owner.length; }

	/** Sets the length attribute  */
	static final long setLength(DataFile owner, long length) { owner.length = length; return length; }
}
