package com.ixdaria.vmhost;

/**
 * Queue entry holding a braf file and its type.
 */
public class BrafQueueEntry {

	private BrafFile braf;
	private byte type;

	public byte getType() { return type; }
	public BrafFile getBraf() { return braf; }

	/**
	 * Needs braf and its file to be non-null.
	 */
	@Override
	public String toString() {
		return "[BrafQueueEntry braf='"+braf.getFile().getPath()+"' byType="+type+"]";
	}
}
