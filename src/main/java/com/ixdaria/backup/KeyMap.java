package com.ixdaria.backup;

import java.util.Comparator;

/**
 * One entry of a B-tree node: a key and the offset of the block it points at. In a leaf the
 * offset is the key's value block; in an index node it is the child holding the smaller keys.
 * The owner is the node the entry sits in.
 */
class KeyMap
{
	/**
	 * Orders entries by key only, so a probe with offset 0 finds the entry of the same key. Null
	 * entries and null keys sort first.
	 */
	public static final Comparator COMPARATOR = new Comparator()
	{
		public final int compare(Object o1, Object o2)
		{
			ByteSequence key1 = o1 == null ? null : ((KeyMap) o1).key;
			ByteSequence key2 = o2 == null ? null : ((KeyMap) o2).key;
			if (key1 == null)
			{
				return key2 == null ? 0 : -1;
			}
			return key2 == null ? 1 : key1.compareTo(key2);
		}
	};

	private ByteSequence key;

	private long childOffset;

	private TreeKeyNode owner;

	public KeyMap(ByteSequence key, long childOffset, TreeKeyNode owner)
	{
		this.key = key;
		this.childOffset = childOffset;
		this.owner = owner;
	}

	public KeyMap(KeyMap from)
	{
		this(from.key, from.childOffset, from.owner);
	}

	public final ByteSequence getKey()
	{
		return key;
	}

	public final void setKey(ByteSequence key)
	{
		this.key = key;
	}

	public final long getChildOffset()
	{
		return childOffset;
	}

	public final void setChildOffset(long childOffset)
	{
		this.childOffset = childOffset;
	}

	public final long getOffset()
	{
		return childOffset;
	}

	public final void setOffset(long offset)
	{
		this.childOffset = offset;
	}

	public final long getPointer()
	{
		return childOffset;
	}

	public final TreeKeyNode getNode()
	{
		return owner;
	}

	public final TreeKeyNode getChildNode()
	{
		return owner;
	}

	public final void setOwner(TreeKeyNode owner)
	{
		this.owner = owner;
	}

	public final String toString()
	{
		return key + "->0x" + Long.toHexString(childOffset);
	}
}
