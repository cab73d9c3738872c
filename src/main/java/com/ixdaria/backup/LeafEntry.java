/*
 * Holds one value block. readBytes writes the 8-byte prevOffset and nextOffset and then lets the
 * attached DataStream write the value. getDataSize reports 16 plus that stream's size. onLoaded
 * reverses this after the block's bytes are read, turning bytes 16 onward into a fresh stream. The
 * key is held in memory only; readBytes does not write it into the body.
 */
package com.ixdaria.backup;

/**
 * A value block of the tree (type 3). Values of one key form a chain linked by previous and next
 * offsets; the body holds both offsets, then the value's bytes.
 */
class LeafEntry extends DataBlock
{
	private long prevOffset;

	private long nextOffset;

	private ByteSequence key;

	private DataStream stream;

	public LeafEntry(BlockFile store)
	{
		this(store, -1L, -1L, null, null);
	}

	public LeafEntry(BlockFile store, long prevOffset, long nextOffset, TreeKeyNode parent, ByteSequence key)
	{
		super(store, -1L, -1L, -1L, -1L, parent);
		this.prevOffset = prevOffset;
		this.nextOffset = nextOffset;
		this.key = key;
	}

	public final int readBytes(byte[] buffer, int offset, int length) throws BlockFileException
	{
		int position = SizeFormatter.putLong(prevOffset, buffer, offset, true);
		position = SizeFormatter.putLong(nextOffset, buffer, position, true);
		// position - offset is the 16 header bytes, so the stream gets the rest of length; with
		// offset 0 and length 100 it writes 84 bytes from position 16. Without a stream the end of
		// the header is returned.
		return stream == null ? position : stream.write(buffer, position, length - (position - offset));
	}

	public final int getDataSize()
	{
		try
		{
			// The 16 is the two offsets; a failure of finish is rethrown unchecked because this
			// method declares no exception.
			return 16 + (stream == null ? 0 : stream.finish());
		}
		catch (BlockFileException e)
		{
			throw new RuntimeException("[LeafEntry.getDataSize] " + e.getMessage(), e);
		}
	}

	public final byte getBlockType()
	{
		return 3;
	}

	protected final void onLoaded()
	{
		byte[] data = concatData();
		prevOffset = SizeFormatter.getLong(data, 0, true);
		nextOffset = SizeFormatter.getLong(data, 8, true);
		// Cloning the owner's prototype gives each entry its own stream, so the prototype itself
		// is never filled.
		stream = (DataStream) getOwner().getValuePrototype().clone();
		stream.read(data, 16, data.length - 16);
	}

	public final DataStream getStream()
	{
		return stream;
	}

	public final void setStream(DataStream stream)
	{
		this.stream = stream;
	}

	public final long getNextOffset()
	{
		return nextOffset;
	}

	public final void setNextOffset(long nextOffset)
	{
		this.nextOffset = nextOffset;
	}

	public final void setPrevOffset(long prevOffset)
	{
		this.prevOffset = prevOffset;
	}

	public final ByteSequence getKey()
	{
		return key;
	}

	public final void setKey(ByteSequence key)
	{
		this.key = key;
	}
}
