package com.ixdaria.backup;

/**
 * Cache of loaded tree blocks by offset. Once it is full, a put drops the
 * least recently used block.
 */
class LruNodeCache extends AbstractLinkedMap
{
	private final int capacity;

	public LruNodeCache(int capacity)
	{
		super(capacity);
		this.capacity = capacity;
	}

	public final boolean isChecked()
	{
		return size() >= capacity;
	}
}
