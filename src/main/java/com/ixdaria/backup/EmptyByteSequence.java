package com.ixdaria.backup;

/**
 * The key of no bytes. It sorts before every other key.
 */
class EmptyByteSequence implements ByteSequence
{
	private static final byte[] EMPTY = new byte[0];

	public final byte[] toBytes()
	{
		return EMPTY;
	}

	public final int length()
	{
		return 0;
	}

	public final int updateRange(byte[] buffer, int offset, int length)
	{
		return offset;
	}

	public final int compareTo(Object o)
	{
		return ((ByteSequence) o).length() == 0 ? 0 : -1;
	}

	public final Object clone()
	{
		return this;
	}

	public final String toString()
	{
		return "";
	}
}
