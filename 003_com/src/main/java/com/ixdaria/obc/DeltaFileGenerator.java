/*
 * Writes a sequence of delta units to an output file and supplies the stored checksum records to
 * the DeltaBuilder base. loadChecksums parses the checksum stream while the display path is locked
 * in the BackupIndex. emit writes each unit to a DataOutputStream held in a field. Because that
 * field is shared across emit calls, units must arrive as an open unit first, then append or copy
 * units, then a close unit.
 */
package com.ixdaria.obc;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DeltaFileGenerator extends DeltaBuilder {
    private String displayFilePath;

    private File outputFile;

    private BackupIndex tracker;
    /**
     * Checksum records parsed by loadChecksums; both constructors reject null.
     */
    private InputStream checksum;

    /**
     * Opened by emit on an open unit and closed on a close unit or after a write failure.
     */
    private DataOutputStream output;

    public DeltaFileGenerator(BlockSizeSetting iNewNSPlainQueue, BackupIndex tracker, String updatedFilePath, long length, String displayFilePath, File outputFile, InputStream checksum) throws IOException {
        super(iNewNSPlainQueue, updatedFilePath, length, tracker);

        // Both constructors run these same checks after the super call, so the base is built
        // before a null argument is rejected.
        if (updatedFilePath == null)
            throw new IOException("[DeltaFileGenerator.Constructor] sUpdatedFilePath is null");
        if (displayFilePath == null)
            throw new IOException("[DeltaFileGenerator.Constructor] sDisplayFilePath is null");
        if (checksum == null)
            throw new IOException("[DeltaFileGenerator.Constructor] isChksum is null");

        this.displayFilePath = displayFilePath;
        this.tracker = tracker;
        this.outputFile = outputFile;
        this.checksum = checksum;
    }

    public DeltaFileGenerator(BlockSizeSetting iNewNSPlainQueue, BackupIndex tracker, String updatedFilePath, long length, String displayFilePath, File outputFile, InputStream checksum, InputStream hash) throws IOException {
        super(iNewNSPlainQueue, updatedFilePath, length, tracker, hash);

        if (updatedFilePath == null)
            throw new IOException("[DeltaFileGenerator.Constructor] sUpdatedFilePath is null");
        if (displayFilePath == null)
            throw new IOException("[DeltaFileGenerator.Constructor] sDisplayFilePath is null");
        if (checksum == null)
            throw new IOException("[DeltaFileGenerator.Constructor] isChksum is null");

        this.displayFilePath = displayFilePath;
        this.tracker = tracker;
        this.outputFile = outputFile;
        this.checksum = checksum;
    }

    public final ChunkedRecordReader loadChecksums(BlockSizeSetting setting) throws DeltaException {
        // The lock is taken before reading and released in finally, so a failed read still unlocks
        // the path.
        tracker.lockFile(displayFilePath);
        ChunkedRecordReader chunkedRecord = new ChunkedRecordReader();

        try {
            chunkedRecord.readRecords(checksum);
        } catch (IOException ex) {
            // The IOException is rethrown as a DeltaException that keeps only its message.
            throw new DeltaException("[DeltaFileGenerator.getFullPairs] " + ex.getMessage());
        } finally {
            tracker.unlockFile(displayFilePath);
        }

        return chunkedRecord;
    }

    // output the deltaUnit
    public final void emit(BlockSizeSetting setting, DeltaUnit unit) throws DeltaException {
        try {
            if (unit instanceof DeltaUnitOpen && outputFile != null) {
                File dir = outputFile.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }

                // Missing parent directories are created first, and writes go through a 32 * 1024
                // = 32768 byte buffer.
                output = new DataOutputStream(new BufferedOutputStream(new LargeFileOutputStream(outputFile.getPath()), 32 * 1024));
                unit.writeUnit(output);
            } else if (unit instanceof DeltaCloseUnit) {
                unit.writeUnit(output);
                // Closing flushes the buffered bytes to the file.
                output.close();
            } else {
                unit.writeUnit(output);
            }
        } catch (IOException ex) {
            // On a write error the stream is closed, and a second failure from close is ignored,
            // before the original error is wrapped and thrown.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
            throw new DeltaException("[DeltaFileGenerator.emitUnit] " + ex.getMessage());
        }
    }
}
