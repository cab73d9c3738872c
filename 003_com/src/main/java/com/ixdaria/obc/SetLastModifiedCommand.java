/*
 * Log entry that, when replayed, closes any stream the log file holds on the file and then sets
 * the file's last-modified time to the stored millisecond value. The time is the only body field:
 * it adds 8 bytes to the serialized size, is written after the base fields and is read back by
 * readBody. The entry type code is 4.
 */
package com.ixdaria.obc;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Date;

class SetLastModifiedCommand extends LogEntry {

    long lastModified;

    public SetLastModifiedCommand(long transactionId, long timestamp, String name) {
        this(transactionId, timestamp, name, 0L);
    }

    public SetLastModifiedCommand(long transactionId, long timestamp, String name, long lastModified) {
        super(transactionId, timestamp, name);
        this.lastModified = lastModified;
    }

    final int getSerializedSize() {
        return super.getSerializedSize() + 8; // 8 = long
    }

    final byte getEntryType() {
        return 4;
    }

    final Object transform(Object obj) {
        String path = logFile == null ? getName() : logFile.translatePath(getName());
        RedoManager.log((new StringBuffer()).append("Setting last modified time to file '").append(path).append("' to ").append(DateUtil.format(new Date(lastModified), "yyyy-MM-dd hh:mm:ss")).toString());
        if (logFile != null) {
            logFile.closeStream(path);
        }
        (new File(path)).setLastModified(lastModified);
        return null;
    }

    public final void write(RandomAccessStore store) throws IOException {
        super.write(store);
        store.writeLong(lastModified);
    }

    protected final void readBody(RandomAccessStore store) throws EOFException {
        lastModified = store.readLong();
    }
}
