/*
 * Builds a FileItem whose text fields are empty and whose numbers are zero, marked as a file.
 */
package com.ixdaria.backup;

/**
 * A file item with empty default values
 */
public class DefaultRecord extends FileItem
{
	public DefaultRecord()
	{
		this( "", true, "", "", "", "", 0, 0, 0, "", "", 0 );
	}

	public DefaultRecord(String path, boolean isFile,
						 String lastModified, String checkSum, String version, String blockStart, long blockOffset, long blockOffsetEnd, long size, String compressedSize,
						 String deleteDate, long modifiedSize)
	{
		// Fills the two FileItem arguments this class does not take with an empty string and zero.
		super(path, isFile, lastModified, checkSum, version, blockStart, blockOffset, blockOffsetEnd, size, "", compressedSize, 0, deleteDate, modifiedSize);
	}
}
