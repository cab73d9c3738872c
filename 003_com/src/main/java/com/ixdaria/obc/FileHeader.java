package com.ixdaria.obc;

import java.text.MessageFormat;

/**
 * File Header Block
 *
 * Layout: prefix bytes, version (2), node size (2), block unit bit size (1), counter (4),
 * root flag (1), block start (6), free block offsets (16 x 6).
 */
class FileHeader extends Block
{
	// Calculate Header Size.
	//
	private static final int headerSize = BlockDBFlags.magicBytes.length + 2 + 2 + 1 + 4 + 1 + 6 + 96;

	private short version;
	private short nodeSize;
	private byte blockUnitBits;
	private int counter;
	private boolean rootFlag;

	private long blockStart;
	/**
	 * One free-list head per block type 1 to 16. -1 means empty, and the constructor sets every
	 * slot to it.
	 */
	private long[] freeBlocks = new long[16];

	// ------------------------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------------------------

	public FileHeader(BlockOwner a_owner, short a_version, short a_nodeSize, byte a_blockUnitBits, long a_blockStart, boolean a_rootFlag, long a_size, int a_counter)
	{
		super(a_owner, a_size, -1, a_size, a_size, null);

		version = a_version;
		nodeSize = a_nodeSize;
		blockUnitBits = a_blockUnitBits;
		counter = a_counter;
		rootFlag = a_rootFlag;
		blockStart = a_blockStart;

		for (int i = 0; i < freeBlocks.length; i++)
			freeBlocks[i] = -1;
	}

	// ------------------------------------------------------------------------------------------
	// Overriding Methods
	// ------------------------------------------------------------------------------------------
	/**
	 * Get kind info
	 *
	 * @return byte Kind of block.
	 */
	public final byte getKind()
	{
		return 1;
	}

	/**
	 * Write the header info to buffer.
	 *
	 * @param arrWriteBuf
	 *            byte []write buffer
	 * @param a_iStartPos
	 *            int begin position in buffer
	 * @param a_iEndPos
	 *            int end position in buffer
	 * @return int position after the written header
	 */
	public final int writeHeader(byte[] arrWriteBuf, int a_iStartPos, int a_iEndPos) throws BackupException
	{
		// Writes exactly getHeaderSize() bytes, so the buffer needs that much room from
		// a_iStartPos.
		int iPos = a_iStartPos;

		// Write the file header prefix first
		//
		System.arraycopy(BlockDBFlags.magicBytes, 0, arrWriteBuf, iPos, BlockDBFlags.magicBytes.length);
		iPos += BlockDBFlags.magicBytes.length;

		// The true flag selects the byte order. parseHeader reads with the same flag, so both must
		// change together.
		iPos = SizeFormatter2.writeShort(version, arrWriteBuf, iPos, true);
		iPos = SizeFormatter2.writeShort(nodeSize, arrWriteBuf, iPos, true);
		arrWriteBuf[iPos++] = blockUnitBits;

		iPos = SizeFormatter2.writeInt(counter, arrWriteBuf, iPos, true);
		arrWriteBuf[iPos++] = rootFlag ? (byte) 1 : (byte) 0;

		// The result of writeOffset is not used, and iPos advances by the fixed 6-byte offset
		// width.
		writeOffset(arrWriteBuf, iPos, blockStart);
		iPos += 6;

		for (int i = 0; i < freeBlocks.length; i++)
		{
			writeOffset(arrWriteBuf, iPos, freeBlocks[i]);
			iPos += 6;
		}

		return iPos;
	}

	/**
	 * The prefix length plus 2+2+1+4+1+6+96, which is 112 bytes beyond the prefix. The 96 is 16
	 * free-list slots of 6 bytes each.
	 */
	public final int getHeaderSize()
	{
		return headerSize;
	}

	/**
	 * Get the node size
	 *
	 * @return short
	 */
	public final short getNodeSize()
	{
		return nodeSize;
	}

	public final int getBlockSize()
	{
		// A power of two: blockUnitBits 12 gives 4096. Only values 0 to 30 give a positive int.
		return 1 << blockUnitBits;
	}

	public final byte getBlockUnitBits()
	{
		return blockUnitBits;
	}

	/**
	 * Get block start offset
	 *
	 * @return long
	 */
	public final long getBlockStart()
	{
		return blockStart;
	}

	/**
	 * Set block start offset
	 *
	 */
	public final void setBlockStart(long a_value)
	{
		blockStart = a_value;
	}

	/**
	 * Set block offset to free list
	 *
	 * @param a_lFreeBlock
	 *            long block offset
	 * @param ibBlockType
	 *            byte block type, starting at 1
	 */
	public final void setFreeBlock(long a_lFreeBlock, byte ibBlockType)
	{
		// Block types start at 1, so type 1 uses slot 0. Any type outside 1 to 16 throws
		// ArrayIndexOutOfBoundsException.
		freeBlocks[ibBlockType - 1] = a_lFreeBlock;
	}

	/**
	 * Get block offset from free list
	 *
	 * @param ibBlockType
	 *            byte block type, starting at 1
	 */
	public final long getFreeBlock(byte ibBlockType)
	{
		return freeBlocks[ibBlockType - 1];
	}

	/**
	 * Return the root flag.
	 *
	 * @return boolean
	 */
	public final boolean hasRootFlag()
	{
		return rootFlag;
	}

	/**
	 * Get current counter
	 *
	 * @return int current counter
	 */
	public final int getCount()
	{
		return counter;
	}

	/**
	 * Increment counter.
	 *
	 * @return int new counter
	 */
	public final int incrementCount()
	{
		// Changes the counter in memory only. It reaches the file on the next writeHeader.
		return ++counter;
	}

	/**
	 * Decrement counter.
	 *
	 * @return int new counter
	 */
	public final int decrementCount()
	{
		return --counter;
	}

	/**
	 * Reads the fields in the same order and byte order that writeHeader writes them. A change to
	 * one must be mirrored in the other.
	 */
	protected final void parseHeader() throws BackupException
	{
		// Get the data buffer of this Block.
		//
		byte[] arrData = getData();

		// i carries the read position from the prefix check into the field reads. The check leaves
		// it at magicBytes.length.
		int i = 0;

		// Verify prefix of file header. Must have this pre-defined value.
		//
		for (i = 0; i < BlockDBFlags.magicBytes.length; i++)
			if (arrData[i] != BlockDBFlags.magicBytes[i])
				throw new BackupException("[FileHeader.parseFirst] FILE_HEADER_PREFIX is not incorrect");

		// Get the version number.
		//
		version = SizeFormatter2.readShortOrdered(arrData, i, true);
		i += 2;

		// Get the node size of this b-tree.
		//
		nodeSize = SizeFormatter2.readShortOrdered(arrData, i, true);
		i += 2;

		// Get the block unit size of this b-tree.
		//
		blockUnitBits = arrData[i++];

		// Get the counter.
		//
		counter = SizeFormatter2.readIntOrdered(arrData, i, true);
		// The root flag that follows is true only for exactly 1, the value writeHeader writes.
		i += 4;

		// Get the root flag.
		//
		rootFlag = arrData[i++] == 0x01;

		// Get the start position of the block in the file.
		//
		blockStart = readOffset(arrData, i);
		i += 6;

		// Get the start position of the free block in the file.
		//
		for (int j = 0; j < freeBlocks.length; j++)
		{
			freeBlocks[j] = readOffset(arrData, i);
			i += 6;
		}

		return;
	}

	/**
	 * Returns a printable string representation of this object.
	 *
	 * @return String returns the content of this object to be printed.
	 */

	public final String toString()
	{
		// Doubled single quotes are the MessageFormat escape for one literal quote.
		String sMessage = "[FileHeader.toString]@{0} lBlockStart=''{1}'' lNextBlockOffset=''0x{2}'' lFirstBlockOffset=''0x{3}'' lLastBlockOffset=''0x{4}''shVersion=''{5}'' shNodeSize=''{6}'' byBlockUnitBitSize=''0x{7}'' lTreeRootOffset=''0x{8}'' alHeadListFreeBlocks[0]=''0x{9}''";

		return MessageFormat.format(sMessage, new String[]
									{
									Integer.toHexString(hashCode()), Long.toHexString(getBlockOffset()), Long.toHexString(getNextBlockOffset()), Long.toHexString(getFirstBlockOffset()), Long.toHexString(getLastBlockOffset()), Integer.toHexString(version), Integer.toString(nodeSize),
									Integer.toHexString(blockUnitBits), Long.toHexString(blockStart), Long.toHexString(freeBlocks[0])
									});

	} // public final String toString()

}
