/*
 * The anonymous InputStream reads bytes at the shared position through getBlock, and the
 * DataInputStream around it decodes them, so every read method moves that one position. seek and
 * skipBytes only change position; the file is read only when a read needs a block that is not
 * cached. closeFile empties the cache and closes the file, so it must be the last call.
 */
package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A delta file opened for reading units at any position. The file is read in blocks of
 * 2^blockBits bytes; the blocks read last are kept until they take more than cacheSize bytes.
 */
public class DeltaInputFile implements DataInput
{
	private final RandomAccessFile file;

	private final int blockSize;

	private final Map blocks;

	private final long length;

	private long position = 0;

	private final DataInputStream data = new DataInputStream(new InputStream()
	{
		public int read() throws IOException
		{
			// Returning -1 at the end makes the DataInputStream typed reads throw EOFException
			// instead of reading past length.
			if (position >= length) return -1;
			byte[] block = getBlock(position / blockSize);
			// Position 70 with 64-byte blocks reads block 1 at offset 6.
			return block[(int) (position++ % blockSize)] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			// The InputStream contract needs 0 for an empty request, even at end of file.
			if (len == 0) return 0;
			if (position >= length) return -1;
			byte[] block = getBlock(position / blockSize);
			int start = (int) (position % blockSize);
			// n never runs past the current block or the file end, so one call copies from one
			// block only; DataInputStream.readFully calls again for the rest.
			int n = (int) Math.min(len, Math.min(block.length - start, length - position));
			System.arraycopy(block, start, b, off, n);
			position += n;
			return n;
		}
	});

	public DeltaInputFile(File f, String mode, int blockBits, int cacheSize) throws IOException
	{
		file = new RandomAccessFile(f, mode);
		// The length is taken once at open, so later growth of the file is never read.
		length = file.length();
		blockSize = 1 << blockBits;
		// A cacheSize of 1 MiB with 64 KiB blocks keeps 16 blocks; a cacheSize below one block
		// still keeps 1.
		final int maxBlocks = Math.max(1, cacheSize / blockSize);
		// Access order (true) makes get move a block to the end, so the entry removed after a put
		// is the least recently used one.
		blocks = new LinkedHashMap(16, 0.75f, true)
		{
			protected boolean removeEldestEntry(Map.Entry eldest)
			{
				return size() > maxBlocks;
			}
		};
	}

	private byte[] getBlock(long index) throws IOException
	{
		Long key = Long.valueOf(index);
		byte[] block = (byte[]) blocks.get(key);
		if (block == null)
		{
			// The last block may be short: a 100-byte file with 64-byte blocks gives block 1 only
			// 36 bytes, so readFully does not hit the end.
			block = new byte[(int) Math.min(blockSize, length - index * blockSize)];
			file.seek(index * blockSize);
			file.readFully(block);
			blocks.put(key, block);
		}
		return block;
	}

	public long getPosition()
	{
		return position;
	}

	public void seek(long pos) throws IOException
	{
		// pos equal to length is allowed; the next read then reports end of file.
		if (pos < 0 || pos > length) throw new EOFException("[DeltaInputFile.seek] Position=" + pos + ", Length=" + length);
		position = pos;
	}

	public long length()
	{
		return length;
	}

	public void closeFile() throws IOException
	{
		blocks.clear();
		file.close();
	}

	public void readFully(byte[] b) throws IOException { data.readFully(b); }

	public void readFully(byte[] b, int off, int len) throws IOException { data.readFully(b, off, len); }

	public int skipBytes(int n) throws IOException
	{
		// The count is clamped to between 0 and the bytes left, so a negative n skips nothing.
		int skipped = (int) Math.max(0, Math.min(n, length - position));
		position += skipped;
		return skipped;
	}

	public boolean readBoolean() throws IOException { return data.readBoolean(); }

	public byte readByte() throws IOException { return data.readByte(); }

	public int readUnsignedByte() throws IOException { return data.readUnsignedByte(); }

	public short readShort() throws IOException { return data.readShort(); }

	public int readUnsignedShort() throws IOException { return data.readUnsignedShort(); }

	public char readChar() throws IOException { return data.readChar(); }

	public int readInt() throws IOException { return data.readInt(); }

	public long readLong() throws IOException { return data.readLong(); }

	public float readFloat() throws IOException { return data.readFloat(); }

	public double readDouble() throws IOException { return data.readDouble(); }

	public String readLine() throws IOException { return data.readLine(); }

	public String readUTF() throws IOException { return data.readUTF(); }
}
