/*
 * Buffers written bytes in a ring of fixed-size blocks, with state kept in package-visible fields
 * shared with the InputStream returned by getInputStream, which is built with a reference to this
 * object. For each block, writePositions holds -1 when unused or the count of bytes written so
 * far. readPositions becomes 0 once the block is handed over, which happens when the block fills
 * or at close. The writer waits while its current block is both written and handed over; a stored
 * error or closing ends that wait. All waiting and notifying uses this object's monitor.
 */
package com.ixdaria.ani.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FastPipedOutputStream extends OutputStream {
    volatile boolean readerConnected = false;

    volatile boolean closed = false;

    volatile byte[][] buffers;

    volatile int[] readPositions;

    volatile int[] writePositions;

    volatile IOException error = null;

    int blockCount;

    int blockSize;

    private int writeBlock = 0;

    int readBlock = 0;

    private InputStream inputStream = new BlockDialogActionALListener(this);

    public FastPipedOutputStream() {
        // The default is 4 blocks of 32768 bytes, 131072 bytes buffered in all.
        this(32768, 4);
    }

    /**
     * Creates a new FastPipedOutputStream object.
     */
    public FastPipedOutputStream(int blockSize, int blockCount) {
        this.blockSize = blockSize;
        this.blockCount = blockCount;
        buffers = new byte[blockCount][blockSize];
        writePositions = new int[blockCount];
        readPositions = new int[blockCount];

        // -1 in both arrays marks every block as empty and not yet handed over.
        for (int i = 0; i < blockCount; i++) {
            readPositions[i] = -1;
            writePositions[i] = -1;
        }
    }

    @Override
    public void write(int b) throws IOException {
        byte[] data = new byte[1];
        data[0] = (byte) b;
        write(data, 0, 1);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        try {
            // Rechecks on notifyAll or after 15 seconds. No method of this class sets a
            // handed-over block's positions back to -1.
            while ((error == null) && !closed && (readPositions[writeBlock] != -1) && (writePositions[writeBlock] != -1)) {
                wait(15000);
            }

            if (closed) {
                throw new IOException("[FastPipedOutputStream.write] FastPipedOutputStream has been closed already.");
            } else if (error != null) // detect even partial input stream error on write
            {
                throw error;
            }

            if (writePositions[writeBlock] == -1) {
                writePositions[writeBlock] = 0;
            }

            int freeLength = blockSize - writePositions[writeBlock];

            // Data that fits stays in the block without waking anyone; bytes are handed over only
            // when the block fills or close runs.
            if (length <= freeLength) {
                System.arraycopy(buffer, offset, buffers[writeBlock], writePositions[writeBlock], length);
                writePositions[writeBlock] += length;

                return;
            } else {
                // Worked example: with blockSize 32768, 32000 bytes used and length 1000, 768
                // bytes fill this block, the block is handed over, and the recursive call writes
                // the remaining 232 bytes into the next block.
                System.arraycopy(buffer, offset, buffers[writeBlock], writePositions[writeBlock], freeLength);
                writePositions[writeBlock] += freeLength;
                readPositions[writeBlock] = 0;
                // wraps around the ring of blocks; the block count is treated as a power of two
                writeBlock = (writeBlock + 1) & (blockCount - 1);
                notifyAll();
                write(buffer, offset + freeLength, length - freeLength);

                return;
            }
        } catch (Exception e) {
            // Every failure, including the closed and stored-error exceptions above and an
            // InterruptedException from wait, is rewrapped and kept in error, so later writes fail
            // too, and waiting threads are woken.
            error = new IOException("[FastPipedOutputStream.write] FastPipedOutputStream has error '" + e.getMessage() + "'");
            notifyAll();

            throw error;
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }

        // Hands a partly filled current block over so its bytes are not lost. A second close
        // returns early at the check above.
        if (readPositions[writeBlock] == -1) {
            readPositions[writeBlock] = 0;
        }

        closed = true;

        if (readerConnected) {
            // force immediate free
            buffers = null;
            writePositions = null;
            readPositions = null;
        }

        notifyAll();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setError(IOException e) {
        // Not synchronized and wakes no one. The next write, or a waiting one after its 15-second
        // timeout, fails with an IOException carrying this error's message.
        error = e;
    }
}
