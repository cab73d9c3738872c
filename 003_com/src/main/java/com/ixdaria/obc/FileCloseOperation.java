/*
 * Log entry of type 23 that records a file close with an offset, a flag byte and a size. Replaying
 * it logs the close and passes the path and offset to closeStreamAndSetTime.
 */
package com.ixdaria.obc;

import java.io.EOFException;
import java.io.IOException;

class FileCloseOperation extends LogEntry {
    long offset;

    byte flags;

    long size;

    public FileCloseOperation(long transactionID, long entryIndex, String path) {
        // Offset, flags and size all default to zero.
        this(transactionID, entryIndex, path, 0, (byte) 0, 0);
    }

    public FileCloseOperation(long transactionID, long entryIndex, String path, long offset, byte flags, long size) {
        super(transactionID, entryIndex, path);
        this.offset = offset;
        this.flags = flags;
        this.size = size;
    }

    final byte getEntryType() {
        return 23;
    }

    final int getSerializedSize() {
        // Adds 17 bytes (8 + 1 + 8), matching the long, byte and long that write appends after the
        // base fields.
        return super.getSerializedSize() + 8 + 1 + 8;
    }

    final Object transform(Object cntx) {
        long stime = System.currentTimeMillis();
        String path = (logFile == null ? getName() : logFile.translatePath(getName()));

        logFile.log("Closing file '" + path + "'");
        logFile.closeStreamAndSetTime(path, offset);

        if (DebugOptions.enabled) {
            logFile.recordTiming(1, stime);
        }

        return null;
    }

    final void write(RandomAccessStore raf) throws IOException {
        super.write(raf);
        raf.writeLong(offset);
        raf.writeByte(flags);
        raf.writeLong(size);
    }

    /**
     * Reads the fields in the same order write stores them, so any change to one must be made to
     * the other.
     */
    protected final void readBody(RandomAccessStore raf) throws EOFException {
        offset = raf.readLong();
        flags = raf.readByte();
        size = raf.readLong();
    }
}
