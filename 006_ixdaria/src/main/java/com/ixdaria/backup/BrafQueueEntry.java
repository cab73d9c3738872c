/*
 * Holds a file handle with a byte type code and prints both for logging.
 */
package com.ixdaria.backup;

public class BrafQueueEntry
{
	private FileHandle braf;
	private byte type;
	
	public byte getType() {
		return type;
	}
	public FileHandle getBraf() {
		return braf;
	}

	public java.lang.String toString() {
		return "[BrafQueueEntry braf='" + braf.getFile().getPath() + "' byType=" +type+ "]";
	}
}
