/*
 * Reads and writes a file at arbitrary positions through an in-memory cache of fixed-size, aligned
 * blocks, and offers the DataInput and DataOutput primitives on top of one byte-array read and
 * write path. Each typed read or write builds a small byte array and passes it to read or write,
 * which work on the current block held in buffer and currentBlock. loadBuffer swaps that block
 * with one kept in blockCache, keyed by the hex string of its file offset, and a dirty block
 * displaced from the cache is written to disk. Disk access goes through a native handle on Windows
 * when available and through a RandomAccessFile otherwise, and every disk helper refuses to run
 * once the store is closed. Buffered writes reach the disk only on eviction or through
 * flushBuffer, which flush2, commit, setBufferSize and close call. With useBuffer false, reads and
 * writes skip the blocks and go straight to the file.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.WindowsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RandomAccessStore implements DataOutput, DataInput {
	/**
	 * The logging switches are read once from system properties when the class loads; the general
	 * debug switch also turns on read/write, disk-access and info logging, while useJavaRaf does
	 * not depend on it.
	 */
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.debug");
	private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
	private static final String readWriteProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.read-write");
	private static final boolean readWriteLogEnabled = debugEnabled || "true".equalsIgnoreCase(readWriteProperty);
	private static final String diskAccessProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.disk-access");
	private static final boolean diskAccessLogEnabled = debugEnabled || "true".equalsIgnoreCase(diskAccessProperty);
	private static final String infoProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.info");
	private static final boolean infoLogEnabled = debugEnabled || "true".equalsIgnoreCase(infoProperty);
	private static final String useJavaRafProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.useJavaRaf");
	private static final boolean useJavaRaf = "true".equalsIgnoreCase(useJavaRafProperty);
	/**
	 * Static, so once one instance fails to link the native handler, every later instance in the
	 * process goes straight to RandomAccessFile.
	 */
	private static boolean nativeHandlerAvailable = true;
	protected final Object lock = new Object();
	/**
	 * closeFile and flush2 poll this flag every 100 ms and wait while it is true.
	 */
	protected boolean flushing = false;
	/**
	 * Orders the dirty blocks that flushBuffer collects before they are written out.
	 */
	private static final Comparator blockComparator = new ValueComparator();
	protected boolean useBuffer = true;
	protected File file;
	protected RandomAccessFile raf;
	/**
	 * Zero means no native handle is open; the disk helpers pick native access by winUtil being
	 * non-null, not by this value.
	 */
	private long nativeFileHandle = 0;
	private boolean closed = false;
	private int cacheHitCount = 0;
	private int cacheMissCount = 0;
	private int cacheLookupCount = 0;
	/**
	 * Bit 0 set selects DefaultBuffer as the block cache and is required by commit and rollback;
	 * otherwise a LockMap is used.
	 */
	private int cacheFlushMode = 0;
	private int cacheSizeBits = 1;
	private int numOfCacheBlocks = 1;
	private String mode;
	/**
	 * buffer holds the bytes of currentBlock, which starts at file offset bufferOffset, and
	 * bufferedLength counts its valid bytes. filePointer is the logical position and is -1 until
	 * the first seek. fileLength is the logical length, including bytes that are still only in
	 * blocks.
	 */
	private byte[] buffer;
	private int bufferedLength;
	private long filePointer;
	private long bufferOffset;
	private long fileLength;
	private long bufferMask;
	protected int bufferSize;
	/**
	 * Maps the hex string of a block's file offset to its BlockEntry; loadBuffer removes a block
	 * from the map when it becomes current, so no block is both current and cached.
	 */
	private LockMap blockCache;
	/**
	 * Its timestamp holds the block's file offset and its count the valid bytes; write sets its
	 * flag to mark the block dirty.
	 */
	private BlockEntry currentBlock;
	private int winUtilAttribFlags;
	private WindowsUtil winUtil;
	private int bufferBits;

	/**
	 * Attribute flags of -1 keep the store off the native handler and on RandomAccessFile.
	 */
	public RandomAccessStore(File file, String mode, int bufferBits) {
		this(file, mode, bufferBits, -1, true);
	}

	/**
	 * Constructor taking useBuffer directly. With useBuffer set to false, reads go straight to the
	 * file instead of being loaded into the buffer.
	 */
	public RandomAccessStore(File file, String mode, boolean useBuffer) {
		// 11 bits gives 2048-byte blocks, and -1 attribute flags keep native access off.
		this(file, mode, 11, -1, useBuffer);
	}

	/**
	 * Uses an 18-bit cache with flush mode 0, which means a LockMap cache that refuses commit and
	 * rollback.
	 */
	public RandomAccessStore(File file, String mode, int bufferBits, int iAttributeFlags) {
		this(file, mode, bufferBits, iAttributeFlags, 18, 0, true);
	}

	public RandomAccessStore(File file, String mode, int bufferBits, int iAttributeFlags, boolean useBuffer) {
		this(file, mode, bufferBits, iAttributeFlags, 18, useBuffer, 0);
	}

	public RandomAccessStore(File file, String mode, int bufferBits, int iAttributeFlags, int cacheSizeBits, int iCacheFlushMode, boolean useBuffer) {
		this(file, mode, bufferBits, iAttributeFlags, cacheSizeBits, useBuffer, iCacheFlushMode);
	}

	/**
	 * Values above 23 bits are replaced by defaults before initialize runs; initialize also
	 * replaces a bufferBits of zero or below.
	 */
	public RandomAccessStore(File file, String mode, int bufferBits, int iAttributeFlags, int cacheSizeBits, boolean useBuffer,
			int iCacheFlushMode) {
		this.file = file;
		this.mode = mode;
		winUtilAttribFlags = iAttributeFlags;
		this.cacheSizeBits = cacheSizeBits;
		this.useBuffer = useBuffer;
		cacheFlushMode = iCacheFlushMode;
		// e.g. a cacheSizeBits of 30 becomes 18.
		if (this.cacheSizeBits > 23) {
			this.cacheSizeBits = 18;
		}
		if (bufferBits > 23) {
			bufferBits = 11;
		}
		initialize(bufferBits);
	}

	/**
	 * Opens the file if no handle is open yet, sizes the buffer, and resets the cache and the
	 * position. setBufferSize and rollback reuse it, and it drops every cached block without
	 * writing it. Any failure is rethrown unchanged as its original type.
	 */
	private final void initialize(int bufferBits) {
		try {
			// The value is stored before the range check below, so a later call with this field
			// clamps it the same way again.
			this.bufferBits = bufferBits;
			if (bufferBits <= 0 || bufferBits > 23) {
				bufferBits = 11;
			}
			// Simple bit-shift operation to get bufferSize in bytes
			bufferSize = 1 << bufferBits;
			// e.g. with 11 bits bufferSize is 2048 and bufferMask clears the low 11 bits, so
			// position 5000 maps to the block starting at 4096.
			bufferMask = ~(bufferSize - 1);
			buffer = new byte[bufferSize];
			// Parent directories are created first so that opening the file for writing does not
			// fail on a missing folder.
			String sPathKa = FileUtil.getParentPath(file.getAbsolutePath());
			File fd = new File(sPathKa);
			if (fd != null) {
				if (!fd.exists()) {
					fd.mkdirs();
				}
			}

			// When initialize runs again with a RandomAccessFile already open, this test still
			// passes, but the inner test keeps the existing handle instead of opening a second
			// one.
			if (raf == null || nativeFileHandle == 0) {
				if (infoLogEnabled) {
					String str = DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.init] Opening " + "'" + file.getPath() + "'";
					System.out.println(str);
				} else if (diskAccessLogEnabled) {
					String str = DateUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.init] Opening " + "'" + file.getPath() + "'";
					System.out.println(str);
				}
				if (winUtil == null && raf == null) {
					// Native access needs all four: no earlier link failure, Windows, attribute
					// flags other than -1, and useJavaRaf off.
					if (nativeHandlerAvailable && LicenseFlags.IS_WINDOWS && winUtilAttribFlags != -1 && !useJavaRaf) {
						try {
							winUtil = new WindowsUtil();
							int iMode = 0;
							// A mode containing "w" sets bit 30 and one containing "r" sets bit
							// 31, so "rw" sets both.
							if (mode.indexOf("w") != -1) {
								iMode |= 1 << 30;
							}
							if (mode.indexOf("r") != -1) {
								iMode |= 1 << 31;
							}
							if (infoLogEnabled) {
								System.out.println(
										DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.init] Using native handler, iMode=" + iMode);
							} else if (diskAccessLogEnabled) {
								System.out.println(DateUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.init] Using native handler, iMode="
										+ iMode);
							}
							nativeFileHandle = winUtil.createFile(file.getAbsolutePath(), iMode, winUtilAttribFlags);
						} catch (UnsatisfiedLinkError e) {
							nativeHandlerAvailable = false;
							if (infoLogEnabled) {
								System.out.println(DateUtil.getLogPrefix()
										+ "[BufferedRandomAccessFile.init] Using Java RandomAccessFile. Error='" + e.getMessage()
										+ "'");
							} else if (diskAccessLogEnabled) {
								System.out.println(DateUtil.getLogPrefix()
										+ "[DA][BufferedRandomAccessFile.init] Using Java RandomAccessFile. Error='" + e.getMessage()
										+ "'");
							}
							raf = new RandomAccessFile(file, mode);
						}
					} else {
						if (infoLogEnabled) {
							System.out.println(DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.init] Using Java RandomAccessFile");
						} else if (diskAccessLogEnabled) {
							System.out
									.println(DateUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.init] Using Java RandomAccessFile");
						}
						raf = new RandomAccessFile(file, mode);
					}
				}
			}
			// -1 makes the seek(0) below load block 0 unconditionally instead of returning early
			// on an unchanged position.
			filePointer = -1;
			bufferOffset = 0;
			bufferedLength = 0;
			// The length starts from the file on disk; later writes raise fileLength before their
			// data reaches the disk.
			fileLength = file.length();
			if (blockCache != null) {
				blockCache.clear();
			}
			numOfCacheBlocks = 1;
			if (cacheSizeBits > bufferBits) {
				// e.g. cacheSizeBits 18 with bufferBits 11 gives 1 << 7 = 128 blocks of 2048
				// bytes; when the cache is not larger than one block, 16 blocks are used.
				numOfCacheBlocks = 1 << (cacheSizeBits - bufferBits);
			} else {
				numOfCacheBlocks = 16;
			}
			cacheFlushMode = cacheFlushMode;
			if ((cacheFlushMode & 1) != 0) {
				blockCache = new DefaultBuffer(numOfCacheBlocks);
			} else {
				blockCache = new LockMap(numOfCacheBlocks);
			}
			if (diskAccessLogEnabled) {
				String str = DateUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.init]" + " '" + file.getPath() + "'"
						+ " iNumOfCacheBlocks=" + numOfCacheBlocks + " iCacheFlushMode=" + cacheFlushMode + " bUseBuffer="
						+ useBuffer + " iBufferBitLength=" + bufferBits + " iCacheSizeInBits=" + cacheSizeBits;
				System.out.println(str);
			}
			// The old current block is dropped unwritten here; seek(0) then creates a fresh block
			// at offset 0.
			currentBlock = null;
			cacheHitCount = 0;
			cacheMissCount = 0;
			cacheLookupCount = 0;
			seek(0);
			if (DebugFlags.enabled) {
				System.out.println("Initialized BRAF " + file.getAbsolutePath() + ", cache size = " + cacheSizeBits
						+ ", buffer size = " + bufferBits + ", iNumOfCacheBlocks = " + numOfCacheBlocks
						+ ", iWinUtilAttribFlags = " + winUtilAttribFlags + ", iCacheFlushMode = " + cacheFlushMode);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final long getLength() {
		return fileLength;
	}

	public final void readFully(byte[] b) throws EOFException {
		readFully(b, 0, b.length);
	}

	/**
	 * A short read, including -1 at end of file, throws; bytes read before the shortfall stay in b
	 * and the position has moved past them.
	 */
	public final void readFully(byte[] b, int off, int len) throws EOFException {
		if (read(b, off, len) < len) {
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		}
	}

	/**
	 * Stops at the logical length, so it returns less than n near the end; e.g. at position 90 of
	 * 100 with n 20 it moves to 100 and returns 10.
	 */
	public final int skipBytes(int n) {
		long startingPointer = filePointer;
		long finalPointer = Math.min(fileLength, filePointer + n);
		seek(finalPointer);
		return (int) (finalPointer - startingPointer);
	}

	public final boolean readBoolean() throws EOFException {
		byte[] b = new byte[1];
		if (read(b, 0, 1) == -1) {
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		}
		// Any nonzero byte reads as true; only zero reads as false.
		return (b[0] != 0);
	}

	public final byte readByte() throws EOFException {
		byte[] b = new byte[1];
		if (read(b, 0, 1) == -1) {
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		}
		return b[0];
	}

	public final int readUnsignedByte() throws EOFException {
		byte[] b = new byte[1];
		if (read(b, 0, 1) == -1) {
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		}
		return b[0] & 0xFF;
	}

	/**
	 * Uses SizeFormatter2 with the same ordered flag as writeShort, so the two round-trip.
	 */
	public final short readShort() throws EOFException {
		byte[] b = new byte[2];
		if (read(b, 0, b.length) < 2) {
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		}
		return SizeFormatter2.readShortOrdered(b, 0, true);
	}

	/**
	 * The first byte is the high byte, e.g. bytes 0x01 0x02 give 258.
	 */
	public final int readUnsignedShort() throws EOFException {
		byte[] b = new byte[2];
		if (read(b, 0, b.length) < 2) {
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		}
		return ((b[0] & 0xFF) << 8) + ((b[1] & 0xFF) << 0);
	}

	public final char readChar() throws EOFException {
		byte[] b = new byte[2];
		if (read(b, 0, b.length) < 2) {
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		}
		return (char) (((b[0] & 0xFF) << 8) + ((b[1] & 0xFF) << 0));
	}

	public final int readInt() throws EOFException {
		byte[] b = new byte[4];
		if (read(b, 0, b.length) < 4) {
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		}
		return SizeFormatter2.readIntOrdered(b, 0, true);
	}

	public final long readLong() throws EOFException {
		byte[] b = new byte[8];
		if (read(b, 0, b.length) < 8) {
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		}
		return SizeFormatter2.readLongOrdered(b, 0, true);
	}

	public final float readFloat() throws EOFException {
		return Float.intBitsToFloat(readInt());
	}

	public final double readDouble() throws EOFException {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Reads single bytes and turns each into the char with the same value from 0 to 255, without
	 * charset decoding. A line ends at "\n", "\r" or "\r\n", and after a lone "\r" the position is
	 * set back so the next byte is not lost. Returns null only at end of file with nothing read; a
	 * blank line gives "".
	 */
	public final String readLine() {
		StringBuffer input = new StringBuffer();
		int c = -1;
		boolean eol = false;
		while (!eol) {
			switch (c = readSingleByte()) {
				case -1:
				case '\n':
					eol = true;
					break;
				case '\r':
					eol = true;
					long cur = getFilePointer();
					if ((readSingleByte()) != '\n') {
						seek(cur);
					}
					break;
				default:
					input.append((char) c);
					break;
			}
		}
		if ((c == -1) && (input.length() == 0)) {
			return null;
		}
		return input.toString();
	}

	public final String readUTF() throws EOFException, UnsupportedEncodingException {
		// The length prefix is the two bytes that writeUTF writes with writeShort.
		int length = readShort();
		if (length == 0) {
			return "";
		}
		/**
		 * A length read as negative is treated as an unsigned short.
		 */
		if (length < 0) {
			// e.g. a stored length of 0xFFFF reads as -1 and becomes 65535.
			length += 65536;
		}
		byte[] bytes = new byte[length];
		read(bytes, 0, length);
		// Decodes with the standard UTF-8 charset, the same one writeUTF encodes with.
		return new String(bytes, "UTF8");
	}

	/**
	 * Only the low 8 bits of i are kept.
	 */
	public final void write(int i) {
		byte[] b = new byte[] { (byte) i };
		write(b, 0, b.length);
	}

	public final void write(byte[] b) {
		write(b, 0, b.length);
	}

	public final void writeByte(int v) {
		byte[] b = new byte[] { (byte) v };
		write(b, 0, b.length);
	}

	public final void writeBoolean(boolean v) {
		byte[] b = new byte[] { (byte) (v ? 1 : 0) };
		write(b, 0, b.length);
	}

	/**
	 * Only the low 16 bits of v are kept; SizeFormatter2 with the ordered flag set decides the
	 * byte order.
	 */
	public final void writeShort(int v) {
		byte[] b = SizeFormatter2.shortToBytesOrdered((short) v, true);
		write(b, 0, b.length);
	}

	public final void writeChar(int v) {
		writeShort(v);
	}

	public final void writeInt(int v) {
		byte[] b = SizeFormatter2.intToBytesOrdered(v, true);
		write(b, 0, b.length);
	}

	public final void writeLong(long v) {
		byte[] b = SizeFormatter2.longToBytesOrdered(v, true);
		write(b, 0, b.length);
	}

	public final void writeFloat(float v) {
		writeInt(Float.floatToIntBits(v));
	}

	public final void writeDouble(double v) {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Produces the same length-prefixed UTF-8 form as writeUTF, so readUTF reads it back.
	 */
	public final void writeBytes(String s) throws IOException {
		writeUTF(s);
	}

	/**
	 * Two bytes per char, high byte first, with no length prefix; e.g. "AB" becomes 00 41 00 42.
	 */
	public final void writeChars(String s) {
		byte[] b = null;
		int len = s.length();
		char[] c = new char[len];
		int i, k;
		b = new byte[len * 2];
		s.getChars(0, len, c, 0);
		k = 0;
		for (i = 0; i < len; i++) {
			b[k++] = (byte) (c[i] >>> 8);
			b[k++] = (byte) (c[i] >>> 0);
		}
		write(b, 0, b.length);
	}

	/**
	 * Writes a two-byte length followed by the UTF-8 bytes, and null is written the same as "", so
	 * readUTF returns "" for both. A string whose UTF-8 form exceeds 65535 bytes throws before
	 * anything is written.
	 */
	public final void writeUTF(String v) throws IOException {
		if (v == null || "".equals(v)) {
			// empty string is written as a zero length only
			writeShort(0);
			return;
		} else {
			byte[] b = v.getBytes("UTF8");
			if (b.length > 65535) {
				throw new IOException("[BufferedRandomAccessFile.writeUTF] String length " + b.length + " (greater than "
						+ 65535 + ") not supported. String='" + v + "'");
			}
			writeShort(b.length);
			write(b);
		}
	}

	/**
	 * Returns the byte as 0 to 255, so -1 can only mean end of file.
	 */
	public final int readSingleByte() {
		byte[] b = new byte[1];
		if ((read(b, 0, 1)) == -1) {
			return -1;
		} else {
			return (b[0]) & 0xFF;
		}
	}

	/**
	 * In buffered mode, only the logical pointer moves while the target lies inside the current
	 * block's window, and a target in another block makes loadBuffer swap blocks. e.g. with
	 * 2048-byte blocks and the current block at 4096, seeking to 5000 only sets the pointer, while
	 * seeking to 6144 loads the block at 6144.
	 */
	public void seek(long lPos) {
		if (debugEnabled) {
			String str = DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.seek] Seeking " + "'" + file.getPath() + "'"
					+ " to lPos=" + lPos;
			System.out.println(str);
		}
		if (!useBuffer) {
			// Unbuffered mode keeps the handle's position equal to filePointer, because reads and
			// writes then go straight to the handle.
			filePointer = lPos;
			seekRaf(lPos);
		} else {
			if (filePointer == -1) {
				filePointer = lPos;
				loadBuffer();
			} else {
				if (lPos == filePointer) {
					return;
				}
				long bufferEnd = bufferOffset + bufferSize;
				if (bufferOffset <= lPos && lPos < bufferEnd) {
					filePointer = lPos;
				} else {
					filePointer = lPos;
					loadBuffer();
				}
			}
		}
	}

	/**
	 * Returns the number of bytes copied: 0 for a len of 0 or less, and -1 when buffered and
	 * already at or past the logical length.
	 */
	public final int read(byte[] abData, int off, int len) {
		if (readWriteLogEnabled) {
			String str = DateUtil.getLogPrefix() + "[RW][BufferedRandomAccessFile.read] Reading " + "'" + file.getPath() + "' lCurrent="
					+ filePointer + " off=" + off + " len=" + len;
			System.out.println(str);
		}
		if (len <= 0) {
			return 0;
		}
		if (!useBuffer) {
			int iByteRead = readFromRaf(abData, off, len);
			if (iByteRead > 0) {
				filePointer += iByteRead;
			}
			return iByteRead;
		} else {
			if (filePointer >= fileLength) {
				return -1;
			}
			// After a write that ends on a block boundary, the pointer sits in the next block, so
			// the current block may not be the one it points into.
			if (bufferOffset != (filePointer & bufferMask)) {
				loadBuffer();
			}
			// Blocks are filled from disk lazily: the missing tail from bufferedLength on is read
			// without moving the handle. If the disk has nothing there but the logical length
			// reaches past this block, the whole block is treated as valid.
			if (bufferedLength < bufferSize) {
				long bufferWriteStart = bufferOffset + bufferedLength;
				long bufferEnd = bufferOffset + bufferSize;
				int i = readAtKeepingPosition(bufferWriteStart, buffer, bufferedLength, bufferSize - bufferedLength);
				if (i != -1) {
					bufferedLength += i;
				} else if (bufferEnd < fileLength) {
					bufferedLength = bufferSize;
				}
			}
			int iBufferOffset = (int) (filePointer - bufferOffset);
			int iDataInBuffer = bufferedLength - iBufferOffset;
			// e.g. with 2048-byte blocks, pointer 4000 and the block at 2048 fully valid, 96 bytes
			// remain here. A 200-byte read copies those 96, moves to 4096, and the recursive call
			// loads the next block for the other 104.
			if (len <= iDataInBuffer) {
				System.arraycopy(buffer, iBufferOffset, abData, off, len);
				filePointer += len;
				return len;
			} else {
				try {
					System.arraycopy(buffer, iBufferOffset, abData, off, iDataInBuffer);
				} catch (ArrayIndexOutOfBoundsException e) {
					System.out.println("[BufferedRandomAccessFile.read][ArrayIndexOutOfBoundsException] File f="
							+ file.getAbsolutePath() + ". iBufferOffset=" + iBufferOffset + ", off=" + off + ", iDataInBuffer="
							+ iDataInBuffer + " iBufferedLength=" + bufferedLength + ", iBufferedSize=" + bufferSize
							+ ", len = " + len);
					throw e;
				}
				filePointer += iDataInBuffer;
				if (debugEnabled) {
					String str = DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.read] Chain reading " + "'" + file.getPath()
							+ "' [abData] off=" + (off + iDataInBuffer) + " len=" + (len - iDataInBuffer);
					System.out.println(str);
				}
				int iByteRead = read(abData, off + iDataInBuffer, len - iDataInBuffer);
				// The recursive call returns -1 at the logical end; then only the bytes from this
				// block are counted.
				if (iByteRead == -1) {
					return iDataInBuffer;
				} else {
					return iDataInBuffer + iByteRead;
				}
			}
		}
	}

	/**
	 * Unbuffered writes go to the handle at once. Buffered writes only change blocks in memory,
	 * mark them dirty and raise fileLength, and leave the disk alone until a flush or an eviction.
	 * A current block must exist, and initialize's seek(0) provides it.
	 */
	public void write(byte[] abData, int off, int len) {
		if (len <= 0) {
			return;
		}
		if (!useBuffer) {
			writeRaw(abData, off, len);
			filePointer += len;
			fileLength = Math.max(fileLength, filePointer);
		} else {
			// iLength only feeds the log line below.
			int iLength = Math.min(abData.length - off, len);

			if (bufferOffset != (filePointer & bufferMask)) {
				loadBuffer();
			}

			int iBufferOffset = (int) (filePointer - bufferOffset);
			int iFreeSizeInBuffer = bufferSize - iBufferOffset;
			long bufferEnd = bufferOffset + bufferSize;
			if (readWriteLogEnabled) {
				String str = DateUtil.getLogPrefix() + "[RW][BufferedRandomAccessFile.write] Writing "
						+ "'" + file.getPath() + "' [abData] off=" + off + " len=" + iLength + ", [abBuffer] start="
						+ bufferOffset + " off=" + iBufferOffset + " FreeSizeInBuffer=" + iFreeSizeInBuffer;
				System.out.println(str);
			}

			// When writing past the valid bytes of the block, the gap is first filled from disk.
			// If the disk has nothing there and the block lies wholly before fileLength, the whole
			// block counts as valid; otherwise valid data is taken to end where this write starts.
			if (filePointer > bufferOffset + bufferedLength) {
				int i = readAtKeepingPosition(bufferOffset + bufferedLength, buffer, bufferedLength,
						bufferSize - bufferedLength);
				if (i != -1) {
					bufferedLength += i;
				} else if (bufferEnd < fileLength) {
					bufferedLength = bufferSize;
				} else {
					bufferedLength = iBufferOffset;
				}
			}
			long newPointer = filePointer + len;
			long validEnd = bufferOffset + bufferedLength;
			// The write fits in this block, e.g. 100 bytes at offset 10 of a 2048-byte block.
			if (newPointer <= bufferEnd) {
				System.arraycopy(abData, off, buffer, iBufferOffset, len);
				filePointer = newPointer;
				// bufferedLength only grows, so overwriting inside the valid data keeps its end.
				if (newPointer > validEnd) {
					bufferedLength = (int) (filePointer - bufferOffset);
				}
				currentBlock.setFlagged(true);
				fileLength = Math.max(fileLength, filePointer);
			} else {
				System.arraycopy(abData, off, buffer, iBufferOffset, iFreeSizeInBuffer);
				currentBlock.setFlagged(true);
				bufferedLength = bufferSize;
				filePointer = bufferEnd;
				fileLength = Math.max(fileLength, filePointer);
				write(abData, off + iFreeSizeInBuffer, len - iFreeSizeInBuffer);
			}
		}
	}

	/**
	 * Dirty blocks are written before initialize discards the cache, and the saved position is
	 * restored afterwards because initialize leaves it at 0.
	 */
	public void setBufferSize(int bufferBits) {
		long pos = filePointer;
		flush2();
		initialize(bufferBits);
		seek(pos);
		if (DebugFlags.enabled) {
			System.out.println("Set buffer size of file " + file.getAbsolutePath() + " to " + bufferBits
					+ " bits, cache size = " + cacheSizeBits + ", buffer size = " + bufferBits + ", iNumOfCacheBlocks = "
					+ blockCache.size());
		}
	}

	public final File getFile() {
		return file;
	}

	public final long getFilePointer() {
		return filePointer;
	}

	public void close() {
		closeFile(true);
	}

	/**
	 * Does nothing further once closed. With blnFlush false, dirty blocks still in memory are
	 * dropped unwritten.
	 */
	public void closeFile(boolean blnFlush) {
		if (infoLogEnabled) {
			String str = DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.close] Closing  " + "'" + file.getPath() + "'";
			System.out.println(str);
		}
		if (closed) {
			return;
		}
		try {
			// An interrupt ends the wait early and is only printed, and closing goes on.
			while (flushing) {
				Thread.sleep(100);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (blnFlush) {
			flush2();
		}
		// release closes the handle first; if that close fails, the store is not marked closed.
		release();
	}

	/**
	 * Writes every dirty block as flush2 does, but without waiting on flushing. Without flush-mode
	 * bit 0 the IOException is thrown unchanged through rethrow.
	 */
	public final void commit() {
		try {
			if ((cacheFlushMode & 1) == 0) {
				throw new IOException("[BufferedRandomAccessFile.commit] "
						+ "Commit is only allowed in CACHE_FLUSH_MODE_CONSISTENT");
			}
			flushBuffer(true);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Reinitializes, which drops the current and cached blocks without writing them, rereads the
	 * length from disk and returns the position to 0. Blocks already written out by eviction stay
	 * on disk.
	 */
	public final void rollback() {
		try {
			if ((cacheFlushMode & 1) == 0) {
				throw new IOException("[BufferedRandomAccessFile.rollback] "
						+ "Rollback is only allowed in CACHE_FLUSH_MODE_CONSISTENT");
			}
			initialize(bufferBits);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final void flush2() {
		if (flushing) {
			try {
				while (flushing) {
					Thread.sleep(100);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		flushBuffer(true);
	}

	/**
	 * blnLog is passed down to writeBlock, and the base writeBlock ignores it.
	 */
	public final void flushBuffer(boolean blnLog) {
		if (diskAccessLogEnabled) {
			String str = DateUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.flush] flush() called. bLog=" + blnLog;
			System.out.println(str);
		}
		if (!useBuffer) {
			return;
		}
		if (currentBlock == null) {
			return;
		}
		FileList blocks = new FileList(blockComparator);
		// The current block's count is refreshed only here and in loadBuffer, so it is brought up
		// to date before the block is written.
		currentBlock.setCount(bufferedLength);
		if (currentBlock.isFlagged()) {
			blocks.add(currentBlock);
		}
		// The cache never holds the current block, so no block is written twice.
		for (MapNode node : (Set<MapNode>) blockCache.entrySet()) {
			BlockEntry entry = (BlockEntry) node.getValue();
			if (entry != null && entry.isFlagged()) {
				blocks.add(entry);
			}
		}
		for (BlockEntry entry : (Iterable<BlockEntry>) blocks) {
			flushBlock(entry, blnLog);
		}
		// The blocks stay in memory after writing, now clean.
		blocks.clear();
	}

	protected final void seekRaf(long lPos) {
		seekInRaf(lPos);
	}

	/**
	 * Synchronized on this instance, so no other synchronized call can run between the seek and
	 * the read.
	 */
	protected final synchronized int readAt(long fp, byte[] b, int off, int len) {
		seekInRaf(fp);
		return readFromRaf(b, off, len);
	}

	/**
	 * Restores the handle's previous position after reading, so filling a block does not move the
	 * position that unbuffered access relies on. The local filePointer is the handle's position,
	 * not the field.
	 */
	protected final synchronized int readAtKeepingPosition(long fp, byte[] b, int off, int len) {
		long filePointer = getFilePointerRaf();
		int n = readAt(fp, b, off, len);
		seekInRaf(filePointer);
		return n;
	}

	protected void writeRaw(byte[] b, int off, int len) {
		writeToRaf(b, off, len);
	}

	/**
	 * Hook run before each block write; it is empty here.
	 */
	protected void beforeFlushBlock() {
	}

	/**
	 * fp is the block's file offset; bLog is unused here.
	 */
	protected void writeBlock(long fp, byte[] abBytes, int iOffset, int iLength, boolean bLog) {
		seekRaf(fp);
		writeRaw(abBytes, iOffset, iLength);
	}

	/**
	 * Hook run after each block write; flushBlock calls it in a finally block.
	 */
	protected void afterFlushBlock() {
	}

	/**
	 * Closes the handle before dropping the buffer and the current block, so nothing held in
	 * memory is written out here.
	 */
	protected final void release() {
		closeRaf();
		blockCache.clear();
		buffer = null;
		if (currentBlock != null) {
			BlockEntry.setData(currentBlock, null);
			currentBlock = null;
		}
	}

	/**
	 * Writes the block's valid bytes at its file offset and clears its dirty flag; a dirty block
	 * with a count of 0 is only marked clean. If the write throws, afterFlushBlock still runs, but
	 * the flag stays set.
	 */
	private final void flushBlock(BlockEntry entry, boolean blnLog) {
		if (entry == null || !entry.isFlagged()) {
			return;
		}
		beforeFlushBlock();
		try {
			int count = entry.getCount();
			if (count > 0) {
				byte[] b = entry.getData();
				writeBlock(entry.getTimestamp(), b, 0, count, blnLog);
			}
			entry.setFlagged(false);
		} finally {
			afterFlushBlock();
		}
	}

	/**
	 * Parks a block in the cache under the hex string of its offset, e.g. offset 4096 gives key
	 * "1000". If put returns an entry, a clean block is only dropped, while a dirty one is written
	 * to disk first.
	 */
	private final void evictBlock(BlockEntry block) {
		String key = Long.toHexString(block.getTimestamp());
		Map.Entry entry = blockCache.put(key, block);
		if (entry != null) {
			BlockEntry removedBlock = (BlockEntry) entry.getValue();
			if (!removedBlock.isFlagged()) {
				if (debugEnabled) {
					System.out.println(DateUtil.getLogPrefix()
							+ "[DA][BufferedRandomAccessFile.loadBuffer] Removing clean buffer from cache for '"
							+ file.getAbsolutePath() + "'" + " CachedOffset = " + removedBlock.getTimestamp()
							+ " CachedLength=" + removedBlock.getCount());
				}
			} else {
				if (debugEnabled) {
					System.out.println(DateUtil.getLogPrefix()
							+ "[DA][BufferedRandomAccessFile.loadBuffer] Flushing swapped out buffer of "
							+ file.getAbsolutePath() + " to disk." + " CachedOffset=" + removedBlock.getTimestamp()
							+ " CachedLength=" + removedBlock.getCount());
				}
				flushBlock(removedBlock, true);
			}
		}
	}

	/**
	 * Parks the current block if it holds data, then makes the block containing filePointer
	 * current. A cached block is taken out of the cache and reused with its bytes and count;
	 * otherwise a fresh zeroed block with no valid bytes is created, which read or write fill
	 * lazily.
	 */
	private final void loadBuffer() {
		if (currentBlock != null && bufferedLength > 0) {
			currentBlock.setCount(bufferedLength);
			evictBlock(currentBlock);
		}
		bufferOffset = filePointer & bufferMask;
		String key = Long.toHexString(bufferOffset);
		BlockEntry block = (BlockEntry) blockCache.remove(key);
		if (block != null) {
			if (infoLogEnabled) {
				// Hit and miss counters only advance when info logging is on, and a summary line
				// is printed on every 1024th hit or miss.
				cacheHitCount++;
				cacheLookupCount++;
				if ((cacheHitCount & 1023) == 0) {
					String str = DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.loadBuffer][" + file.getPath()
							+ "] Found from cache." + " HitRatio=" + ((cacheHitCount * 100) / cacheLookupCount) + "%" + " ("
							+ cacheHitCount + "/" + cacheLookupCount + ")" + " Offset=" + bufferOffset + " Length="
							+ block.getCount();
					System.out.println(str);
				}
			}
			currentBlock = block;
			buffer = currentBlock.getData();
			bufferedLength = currentBlock.getCount();
		} else {
			if (infoLogEnabled) {
				cacheLookupCount++;
				cacheMissCount++;
				if (diskAccessLogEnabled || (cacheMissCount & 1023) == 0) {
					String str = DateUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.loadBuffer][" + file.getPath()
							+ "] Cache missed."
							+ " MissedRatio=" + ((cacheMissCount * 100) / cacheLookupCount) + "%" + " ("
							+ cacheMissCount + "/" + cacheLookupCount + ")" + " Loading from disk... at '" + bufferOffset
							+ "'" + " Length=" + bufferedLength;
					System.out.println(str);
				}
			}
			buffer = new byte[bufferSize];
			bufferedLength = 0;
			currentBlock = new BlockEntry(bufferOffset, bufferedLength, buffer, false);
			// Drop clean cached blocks beyond the configured number of cache blocks
			int iNewBlockNum = blockCache.size() - numOfCacheBlocks;
			if (iNewBlockNum > 0) {
				Iterator it = blockCache.entryIterator(false);
				// Each visited entry lowers the excess, even a dirty one that is kept, so the
				// cache can stay above its limit; the block at offset 0 is never removed here.
				while (it.hasNext() && iNewBlockNum > 0) {
					MapNode node = (MapNode) it.next();
					BlockEntry blk = (BlockEntry) node.getValue();
					if (!blk.isFlagged()) {
						long lTimeStamp = blk.getTimestamp();
						if (lTimeStamp != 0) {
							blockCache.remove((String)node.getKey());
						}
					}
					iNewBlockNum--;
				}
			}
		}
	}

	/**
	 * Like the other disk helpers below, it throws IOException through rethrow once the store is
	 * closed, and uses the native handle when winUtil is set and the RandomAccessFile otherwise.
	 */
	private final void seekInRaf(long lPos) {
		try {
			if (closed) {
				String str = DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.seekInRaf]  " + "'" + file.getPath() + "'"
						+ " has been closed already.";
				throw new IOException(str);
			}
			if (debugEnabled) {
				String str = DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.seekInRaf] Seeking in " + "'" + file.getPath() + "'"
						+ " to " + lPos;
				System.out.println(str);
			}
			if (winUtil != null) {
				winUtil.seek(nativeFileHandle, lPos);
			} else {
				raf.seek(lPos);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Returns the handle's count, which for RandomAccessFile is -1 at end of file.
	 */
	private final int readFromRaf(byte[] b, int off, int len) {
		try {
			if (closed) {
				String str = DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.readFromRAF]  " + "'" + file.getPath() + "'"
						+ " has been closed already.";
				throw new IOException(str);
			}
			int n = 0;
			if (winUtil != null) {
				n = winUtil.read(nativeFileHandle, b, off, len);
			} else {
				n = raf.read(b, off, len);
			}
			if (diskAccessLogEnabled) {
				String str = DateUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.readFromRAF] Reading from " + "'" + file.getPath()
						+ "'" + " Offset=" + getFilePointerRaf() + " ToRead=" + len + " Read=" + n;
				System.out.println(str);
			}
			return n;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Writes at the handle's current position, so callers seek first.
	 */
	private final void writeToRaf(byte[] b, int off, int len) {
		try {
			if (closed) {
				String str = DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.writeToRaf]  " + "'" + file.getPath() + "'"
						+ " has been closed already.";
				throw new IOException(str);
			}
			if (diskAccessLogEnabled) {
				String str = DateUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.writeToRaf] Writing to " + "'" + file.getPath()
						+ "'" + " Offset=" + getFilePointerRaf() + " Length=" + len;
				System.out.println(str);
			}
			if (winUtil != null) {
				winUtil.write(nativeFileHandle, b, off, len);
			} else {
				raf.write(b, off, len);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private final long getFilePointerRaf() {
		try {
			if (closed) {
				String message = DateUtil.getLogPrefix() + "[BufferedRandomAccessFile.getFilePointerRaf]  " + "'" + file.getPath()
						+ "'" + " has been closed already.";
				throw new IOException(message);
			}
			long position = 0;
			if (winUtil != null) {
				position = winUtil.getFilePosition(nativeFileHandle);
			} else {
				position = raf.getFilePointer();
			}
			return position;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * closed is set only after the handle closes without error.
	 */
	private final void closeRaf() {
		try {
			if (diskAccessLogEnabled) {
				String str = DateUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.closeRaf] Closing  " + "'" + file.getPath() + "'";
				System.out.println(str);
			}
			if (winUtil != null) {
				winUtil.closeFile(nativeFileHandle);
			} else {
				raf.close();
			}
			closed = true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type parameter is unchecked and erased, so the original exception,
		// checked or not, propagates unchanged without wrapping. It never returns; the
		// RuntimeException return type only lets callers write throw rethrow(x) so that the method
		// visibly ends there.
		throw (T) thrown;
	}
}
