/*
 * Pairs a block random access file with a one-byte type so both travel as one queue element;
 * toString shows the file's path and the type.
 */
package com.ixdaria.encryptedio;

/*
 * An element of a braf queue.
 *
 */
public class BrafQueueEntry {

	private BlockRandomAccessFile braf;
	private byte type;

	public BrafQueueEntry(BlockRandomAccessFile braf, byte type)
	{
		this.braf = braf;
		this.type = type;
	}

	public byte getType()
	{
		return type;
	}

	public BlockRandomAccessFile getBraf()
	{
		return braf;
	}

	public String toString()
	{
		return "[BrafQueueEntry braf='" + braf.getFile().getPath() + "' byType=" + type + "]";
	}
}
