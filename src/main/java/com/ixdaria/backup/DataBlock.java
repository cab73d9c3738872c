package com.ixdaria.backup;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.LinkedList;

/**
 * A record of a block file. Its body may span a chain of blocks, each of up to 16 block units and
 * each opening with a header of BLOCK_HEADER_SIZE bytes: type, unit length, next block of the
 * chain, first and last block of the chain, and the number of body bytes in this block.
 * Subclasses write their body with readBytes and parse it in onLoaded.
 */
abstract class DataBlock
{
	public static final int BLOCK_HEADER_SIZE = 32;

	private BlockFile owner;

	private long blockStart;

	private long nextBlockStart;

	private long firstBlockStart;

	private long lastBlockStart;

	private TreeKeyNode meta;

	private byte blockUnitLength;

	private int dataSize;

	private boolean saved;

	private boolean removed;

	private LinkedList chainOffsets = new LinkedList();

	private LinkedList chainUnitLengths = new LinkedList();

	private byte[] data;

	public DataBlock(BlockFile owner, long blockStart, long nextBlockStart, long firstBlockStart, long lastBlockStart, TreeKeyNode meta)
	{
		this.owner = owner;
		this.blockStart = blockStart;
		this.nextBlockStart = nextBlockStart;
		this.firstBlockStart = firstBlockStart;
		this.lastBlockStart = lastBlockStart;
		this.meta = meta;
	}

	/** Writes the body into buffer from offset and returns the position after it. */
	public abstract int readBytes(byte[] buffer, int offset, int length) throws BlockFileException;

	public abstract int getDataSize();

	public abstract byte getBlockType();

	/** Parses the body returned by concatData after the block was read. */
	protected abstract void onLoaded();

	public final BlockFile getOwner()
	{
		return owner;
	}

	public final byte getType()
	{
		return getBlockType();
	}

	public final long getOffset()
	{
		return blockStart;
	}

	public final long getBlockStart()
	{
		return blockStart;
	}

	public final void setBlockStart(long blockStart)
	{
		this.blockStart = blockStart;
	}

	public long getNextOffset()
	{
		return nextBlockStart;
	}

	public final long getNextBlockStart()
	{
		return nextBlockStart;
	}

	public final void setNextBlockStart(long nextBlockStart)
	{
		this.nextBlockStart = nextBlockStart;
	}

	public final long getPrevOffset()
	{
		return firstBlockStart;
	}

	public final void setFirstBlockStart(long firstBlockStart)
	{
		this.firstBlockStart = firstBlockStart;
	}

	public final long getLastOffset()
	{
		return lastBlockStart;
	}

	public final void setLastBlockStart(long lastBlockStart)
	{
		this.lastBlockStart = lastBlockStart;
	}

	public final void setBlockUnitLength(byte blockUnitLength)
	{
		this.blockUnitLength = blockUnitLength;
	}

	public final void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public final TreeKeyNode getMeta()
	{
		return meta;
	}

	public final void setMeta(TreeKeyNode meta)
	{
		this.meta = meta;
	}

	public final void setSaved(boolean saved)
	{
		this.saved = saved;
	}

	public final void setEnabled(boolean saved)
	{
		setSaved(saved);
	}

	public final void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public final LinkedList getChainOffsets()
	{
		return chainOffsets;
	}

	public final LinkedList getChainUnitLengths()
	{
		return chainUnitLengths;
	}

	public final int getSerializedSize()
	{
		return getDataSize();
	}

	public final int serialize(byte[] buffer, int offset, int length) throws BlockFileException
	{
		return readBytes(buffer, offset, length);
	}

	/**
	 * The units and bytes a save must place: the fewest units whose blocks, 16 units at most each
	 * with its own header, hold the whole body. An empty body still takes one unit.
	 */
	public final ChainState getChainState()
	{
		long unitSize = owner.getHeader().getBlockUnitSize();
		long bytes = getSerializedSize();
		int units = 0;
		long capacity = 0;
		while (units == 0 || capacity < bytes)
		{
			units++;
			capacity = units * unitSize - ((units + 15) / 16) * (long) BLOCK_HEADER_SIZE;
		}
		return new ChainState(units, bytes);
	}

	public final void writeHeader(BlockRandomAccessFile raf)
	{
		raf.writeByte(getBlockType());
		raf.writeByte(blockUnitLength);
		raf.writeLong(nextBlockStart);
		raf.writeLong(firstBlockStart);
		raf.writeLong(lastBlockStart);
		raf.writeInt(dataSize);
		raf.write(new byte[BLOCK_HEADER_SIZE - 30]);
	}

	/**
	 * Reads the block at blockStart and, except for a free block whose next block is the next
	 * free one, the rest of its chain; then lets the subclass parse the body.
	 */
	public final void read(BlockRandomAccessFile raf, long blockStart) throws BlockFileException
	{
		chainOffsets.clear();
		chainUnitLengths.clear();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		long position = blockStart;
		try
		{
			while (position != -1)
			{
				raf.seek(position);
				raf.readByte();
				byte units = raf.readByte();
				long next = raf.readLong();
				long first = raf.readLong();
				long last = raf.readLong();
				int size = raf.readInt();
				raf.seek(position + BLOCK_HEADER_SIZE);
				byte[] part = new byte[size];
				raf.readFully(part);
				body.write(part, 0, size);
				if (position == blockStart)
				{
					this.nextBlockStart = next;
					this.firstBlockStart = first;
					this.lastBlockStart = last;
					this.blockUnitLength = units;
				}
				chainOffsets.add(new Long(position));
				chainUnitLengths.add(new Byte(units));
				position = getBlockType() == 0 ? -1 : next;
			}
		}
		catch (EOFException e)
		{
			throw new BlockFileException("[DataBlock.read] Block at 0x" + Long.toHexString(blockStart) + " is cut short", e);
		}
		this.blockStart = blockStart;
		this.data = body.toByteArray();
		this.dataSize = data.length;
		this.saved = true;
		onLoaded();
	}

	protected final byte[] concatData()
	{
		return data;
	}
}
