/*
 * Pairs a block random access file with a one-byte type for queuing. toString reads the file's
 * path, so it needs a non-null braf.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BlockRandomAccessFile;

/**
 * Queue entry holding a braf file and its type.
 */
public class BrafQueueEntry {

	private BlockRandomAccessFile braf;
	private byte type;

	public BrafQueueEntry(BlockRandomAccessFile braf, byte type) {
		this.braf = braf;
		this.type = type;
	}

	public byte getType() { return type; }
	public BlockRandomAccessFile getBraf() { return braf; }

	@Override
	public String toString() {
		return "[BrafQueueEntry braf='"+braf.getFile().getPath()+"' byType="+type+"]";
	}
}
