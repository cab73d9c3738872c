/*
 * Log entry that records a block of bytes written to a file and replays that write. On disk it
 * follows the base LogEntry fields with a stream-type byte, an offset int, a length int and the
 * bytes, and readBody reads them back in that order. transform replays the write through a stream
 * cached on parent under the file name. That stream is a buffered append stream for LogFile.ZERO
 * or a block random-access file for LogFile.SECOND, created on first use and reused by later
 * entries.
 */
package com.ixdaria.backup;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class WriteBytesEntry
		extends LogEntry {
	byte[] data;
	int offset;
	int length;
	byte streamType;

	public WriteBytesEntry(final long timestamp, final long id, final String fileName) {
		// Creates an entry with no bytes and stream type -1; readBody later overwrites every one
		// of these fields.
		this(timestamp, id, fileName, new byte[0], 0, 0, (byte) -1);
	}

	public WriteBytesEntry(final long timestamp, final long id, final String fileName, final byte[] b, final int offset, final int length, final byte streamType) {
		super(timestamp, id, fileName);
		this.data = b;
		this.offset = offset;
		this.length = length;
		this.streamType = streamType;
	}

	/**
	 * Adds the stream type byte, two ints and the written data bytes to the base entry size.
	 */
	final int getSerializedLength() {
		// For example, 10 data bytes add 1 + 4 + 4 + 10 = 19 bytes to the base size.
		return super.getSerializedLength() + 1 + 4 + 4 + length;
	}

	final byte getTypeCode() {
		return 1;
	}

	final Object transform(final Object indexMgr) {
		try {
			final long startTime = System.currentTimeMillis();
			final String fileName = parent == null ? getPath() : parent.formatLogMessage(getPath());
			RedoManager.log("Writing Bytes to file '" + fileName + "', stream type = " + streamType + ", offset = " + this.offset + ", length = " + this.length);
			ObjectHolder objHolder = parent.acquireCachedStream(fileName);
			if (objHolder == null) {
				if (streamType == LogFile.ZERO) {
					// The file is opened in append mode, so replayed bytes are added after any
					// existing content.
					final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName, true), 0x8000);
					objHolder = new ObjectHolder(bos);
					parent.saveCachedStream(fileName, objHolder);
				} else if (streamType == LogFile.SECOND) {
					final BlockRandomAccessFile raf = new BlockRandomAccessFile(fileName, "rw", 15);
					objHolder = new ObjectHolder(raf);
					parent.saveCachedStream(fileName, objHolder);
				}
			}
			final long writeOpStartTime = System.currentTimeMillis();
			if (objHolder.isBlockRandomAccessFile()) {
				RedoManager.log("Writing Bytes to cached RAF '" + fileName);
				final long offsetLong = this.offset;
				final BlockRandomAccessFile raf = (BlockRandomAccessFile) objHolder.getPayload();
				final long fileLength = raf.getPosition();
				// The bytes land offset past the current position, and the position is then
				// restored, so each entry's offset stays relative to the same base; with position
				// 100 and offset 20, the write starts at 120 and the position returns to 100.
				raf.setPosition(fileLength + offsetLong);
				raf.write(data, 0, this.length);
				raf.setPosition(fileLength);
			} else if (objHolder.isOutputStream()) {
				RedoManager.log("Writing Bytes to cached os '" + fileName);
				((OutputStream) objHolder.getPayload()).write(data, 0, this.length);
			} else {
				throw new IndexWriteException("[LogFile.WriteBytesEntry.redo] objStream must be OutputStream or RandomAccessFile");
			}
			if (LfsDebugConfig.lfsDebug) {
				parent.recordTiming(parent.writeOperation, writeOpStartTime);
				parent.recordTiming(parent.redoWriteOperation, startTime);
				final long totalTime = System.currentTimeMillis() - writeOpStartTime;
			}
			return null;
		} catch (Throwable thrown) {
			// Any Throwable, checked ones such as IOException included, propagates unchanged even
			// though transform declares none.
			throw sneakyThrow(thrown);
		}
	}

	public final void writeEntry(final BlockRandomAccessFile raf)
			throws IOException {
		super.writeEntry(raf);
		/* stream type */
		raf.write(streamType);
		/* offset */
		raf.writeInt(offset);
		/* length */
		raf.writeInt(length);
		/* data bytes */
		raf.write(data, offset, length);
	}

	/**
	 * After reading, data holds exactly length bytes starting at index 0, the range transform
	 * writes.
	 */
	protected final void readBody(final BlockRandomAccessFile raf)
			throws EOFException {

		/* stream type */
		streamType = raf.readByte();
		/* offset */
		offset = raf.readInt();
		/* length */
		length = raf.readInt();
		/* data bytes */
		data = new byte[length];
		raf.readFully(data);

	}

	// rethrows any exception, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
