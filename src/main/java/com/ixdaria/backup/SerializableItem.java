package com.ixdaria.backup;

/**
 * Base of the records of a file table (see SimpleFileTableEntry): each record is filed under the
 * key of its parent.
 */
public abstract class SerializableItem implements TableRecord
{
	private String parentKey;

	public SerializableItem(String parentKey)
	{
		this.parentKey = parentKey;
	}
}
