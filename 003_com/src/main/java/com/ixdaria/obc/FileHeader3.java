/*
 * Opens the DataFile's index store and keeps the data length in its header at offset 0. With
 * update true, the existing file is reopened and the stored length is read back. With update
 * false, the file is deleted and recreated with a fresh 16-byte header. flush rewrites the current
 * length at offset 0.
 */
package com.ixdaria.obc;

import java.io.EOFException;

/**
 * Reads and writes the header of a data file's index store.
 */
class FileHeader3
{
	private final DataFile file;

	/**
	 * Either branch installs a new RandomAccessStore on the DataFile before the header is touched,
	 * because the header methods read it back through getIndexFile.
	 */
	public FileHeader3( DataFile file, boolean update )
		throws EOFException
	{
		this.file = file;
		if ( update )
		{
			DataFile.setIndexFile( file, new RandomAccessStore( DataFile.getFile( this.file ), "rw", DataFile.getRecordSize( this.file ) ) );
			readHeader();
		}
		else
		{
			DataFile.getFile( this.file ).delete();
			DataFile.setIndexFile( this.file, new RandomAccessStore( DataFile.getFile( this.file ), "rw", DataFile.getRecordSize( this.file ) ) );
			initHeader();
		}
	}

	public final void flush()
	{
		writeHeader();
	}

	private final void writeHeader()
	{
		DataFile.getIndexFile( file ).seek( 0 );
		DataFile.getIndexFile( file ).writeLong( DataFile.getLength( file ) );
	}

	/**
	 * Can throw EOFException when the store is too short to hold the length.
	 */
	private final void readHeader()
		throws EOFException
	{
		DataFile.getIndexFile( file ).seek( 0 );
		DataFile.setLength( file, DataFile.getIndexFile( file ).readLong() );
	}

	private final void initHeader()
	{
		DataFile.getIndexFile( file ).seek( 0 );

		// The header holds the length (long) and two int fields
		DataFile.setLength( file, 16L );

		// The 8-byte length followed by two zero ints fills exactly the 16 bytes that the initial
		// length accounts for.
		DataFile.getIndexFile( file ).writeLong( DataFile.getLength( file ) );
		DataFile.getIndexFile( file ).writeInt( 0 );
		DataFile.getIndexFile( file ).writeInt( 0 );
	}
}
