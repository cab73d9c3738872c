/*
 * Log entry that, when replayed, creates any missing parent directories and then opens or reuses a
 * stream on the file through the log file, passing along the append flag. The flag is the only
 * body field: it adds one byte to the serialized size and is written after the base fields.
 * readBody restores it, and the entry type code is 20.
 */
package com.ixdaria.obc;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

class CreateFileCommand extends LogEntry {

    boolean append;

    public CreateFileCommand(long transactionId, long timestamp, String name, boolean append) {
        super(transactionId, timestamp, name);
        this.append = append;
    }

    public CreateFileCommand(long transactionId, long timestamp, String name) {
        this(transactionId, timestamp, name, false);
    }

    final int getSerializedSize() {
        return super.getSerializedSize() + 1; // 1 = boolean
    }

    final byte getEntryType() {
        return 20;
    }

    final Object transform(Object obj) {
        @SuppressWarnings("unused")
        long startTime = System.currentTimeMillis();
        // The stored name is translated through the log file when one is set, otherwise it is used
        // as-is.
        String path = logFile == null ? getName() : logFile.translatePath(getName());
        RedoManager.log((new StringBuffer()).append("Creating or Opening file '").append(path).append("', bAppend = ").append(append).toString());
        File file = (new File(path)).getParentFile();
        RedoManager.log((new StringBuffer()).append("Creating fParent '").append(file == null ? null : file.getAbsolutePath()).toString());
        // mkdirs runs only when a parent exists in the path and is not yet on disk; its boolean
        // result is not checked.
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        RedoManager.log((new StringBuffer()).append("Created fParent '").append(file == null ? null : file.getAbsolutePath()).toString());
        logFile.openStreamOrReuse(path, (byte) 0, append);
        return null;
    }

    public final void write(RandomAccessStore store) throws IOException {
        super.write(store);
        store.writeBoolean(append);
    }

    /**
     * Must read exactly what write adds after super.write, which is one boolean, or the entries
     * that follow would be misaligned.
     */
    protected final void readBody(RandomAccessStore store) throws EOFException {
        append = store.readBoolean();
    }
}
