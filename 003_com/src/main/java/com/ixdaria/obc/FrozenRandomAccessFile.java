/*
 * Extends RandomAccessStore so that file blocks below a limit are copied into a side file before
 * they are overwritten, and so that writes are mirrored into a FileStore journal. The constructor
 * reloads an existing path + ".tmp" file when the journal count does not exceed the time stored in
 * it, rebuilding the list of frozen blocks; otherwise it deletes that file. The first time
 * writeBlock flushes a block below frozenLimit, it saves the block's current contents to the side
 * file, then writes the new data and, when journaled, records it. Each flush is bracketed by a
 * journal commit before and a side-file flush plus journal reset after.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.DebugLog;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access file whose writes are recorded in a journal.
 * Blocks that are about to be overwritten can be frozen, i.e. copied to a
 * ".tmp" file next to the original; those copies are reloaded when the file is reopened.
 **/
public class FrozenRandomAccessFile extends RandomAccessStore  implements DebugAware {

    /**
     * Receives the change records and the close-time entry; it also opens and deletes the side
     * file.
     */
    private FileStore journal;
    private String path;
    private boolean journaled=true, closed2=false;
    private String tmpPath;
    /**
     * True only after a valid side file has been loaded; it gates block freezing, closing of the
     * side file and buffer-size changes.
     */
    private boolean frozen=false;
    private RandomAccessStore f;
    /**
     * Byte offset in the main file below which blocks are frozen; it stays -1 until it is read
     * from the side file.
     */
    private long frozenLimit=-1;
    /**
     * Frozen block ranges ordered by IdComparator; writeBlock looks a block up by its start
     * offset.
     */
    private FileList blocks = new FileList(new IdComparator(this));

    FrozenRandomAccessFile(FileStore journal, String path, String mode, RandomAccessStore raf, int buffSize,
                           boolean journaled, int blockSize, int signatureLen, boolean signature) throws IOException {
        super(new File(path), mode, buffSize, -1, blockSize, signature, signatureLen);
        if(DEBUG_RAF) DebugLog.log( DateUtil.getTimestamp() + Thread.currentThread().getName()
                    + " Opening RAF " + path);

        this.journal=journal;
        this.path=path;
        this.journaled=journaled;

        // path of the frozen copy
        tmpPath = path + ".tmp";

        File frozenTmpFile = new File(tmpPath);
        // if frozen tmp file exists
        if (frozenTmpFile.exists()) {
          RandomAccessFile frozenFile = new RandomAccessFile(frozenTmpFile, "r");
          boolean fileLegtimate = false;
          // A side file shorter than 64 bytes is deleted. The header starts with two longs
          // followed by the limit, and block records start at offset 64.
          if (frozenTmpFile.length() >= 64) {
              long freezeTime = frozenFile.readLong();
              long originalTime = frozenFile.readLong();

              // The file is kept only when the journal count is at most the second stored long.
              // For example, count 5 with a stored 7 keeps it, while count 8 deletes it.
              if (journal.getCount() <= originalTime) fileLegtimate = true;
          }
    
          if (fileLegtimate) {
            frozenLimit = frozenFile.readLong();
            long now = 64;
            long bytesRead = 0;
            try {
            // Each record is a 48-byte header (source offset, content size, 32 reserved bytes)
            // followed by content, so the content starts at now + 48. Reading stops at the end of
            // the file or once the summed sizes reach frozenLimit.
            while (now < frozenTmpFile.length() && (bytesRead < frozenLimit)) {
              frozenFile.seek(now);
              long addressFrom = frozenFile.readLong();
              long addressTo = now + 48;
              long lReadSize = frozenFile.readLong();
              int iReadSize = (int) lReadSize;
              if (DEBUG_FREEZE) {
                DebugLog.log("Getting frozen block, addressTo = " + addressTo + ", addressFrom = " + addressFrom + ", lReadSize = " + lReadSize + ", iReadSize = " + iReadSize);
              }
              blocks.add(new BlockRange(this, addressFrom, addressTo, iReadSize));
              bytesRead += iReadSize;
              // Every record except the last is taken to hold a full bufferSize of content. For
              // example, with bufferSize 4096 the second record starts at 64 + 48 + 4096 = 4208.
              if (now + 48 + iReadSize < frozenTmpFile.length()) {
                now += 48 + bufferSize;
              } else {
                now += 48 + iReadSize;
              }
            }
            } finally {
              frozenFile.close();
            }
  
            frozenFile.close();
  
            // Reopened for read and write so that writeBlock can append new frozen blocks after
            // the loaded ones.
            f = journal.getObject(tmpPath, "rw", true);
            frozen = true;
          } else {
            frozenFile.close();
            journal.delete(frozenTmpFile.getAbsolutePath());
          }
        }
    }  // ctor

    public final void seek(long pos) {
        super.seek(pos);

        if(!useBuffer && journal != null && journal.isClosed() && journaled) {
            journal.setModifiedTime(path, pos);
        }
    }

    public final void write(byte[] b, int off, int len) {
		// Journaling is switched off during super.write so that any writeRaw or writeBlock it
		// triggers records nothing. Afterwards a single record covering the whole range is written
		// at the position captured before the write.
		boolean tmpJnl = this.journaled;
		this.journaled=false;
		long pos=getFilePointer();
        super.write(b, off, len);
        this.journaled=tmpJnl;
        if(!useBuffer && journal != null && journal.isClosed() && journaled) {
            journal.writeBytes(path, pos, b, off, len, true);
        }
    }

    public final void close() {
        this.closeFile(true);
    }

    public final void closeFile(boolean touch) {
        if(DEBUG_RAF) DebugLog.log( DateUtil.getTimestamp() + Thread.currentThread().getName()
                    + " Closing RAF " + path);

        // A second close returns at once, so the journal entry is written only once.
        if(closed2) return;
        
        try {
            super.closeFile(touch);
        } finally {
          if (frozen) {
            this.blocks.clear();
            f.close();
          }

          closed2 = true;
          if (journal.isClosed()) {
            long count = 0;
            long lMTime = new File(this.path).lastModified();

            if (this.journaled) {
              journal.writeEntry(path, lMTime, (byte) 1, count, null, this.journaled);
            } else {
              journal.setSize(path, lMTime, journaled);
            }
          }
        }
    }

    protected final void seekRaf(long pos, boolean area) {
        super.seekRaw(pos);

        if(journal.isClosed() && journaled && area) {
            journal.setModifiedTime(path, pos);
        }
    }

    protected final void writeRaw(byte[] b, int off, int len) {
        writeRawData(b, off, len, true);
    }

    protected final void writeRawData(byte[] b, int off, int len, boolean sys) {
        super.writeRaw(b, off, len);
        if(journal.isClosed() && journaled && sys) {
            // The journal is handed its own copy of just the written slice.
            byte[] b1 = new byte[len];
            System.arraycopy(b, off, b1, 0, len);
            journal.writeChunk(this, path, b1, off, len, sys);
        }
    }

    /**
     * Commits pending journal records before a block reaches the file. A failure is printed and
     * the flush goes on.
     */
    protected final void beforeFlushBlock() {
        try {
            journal.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The side file is flushed before the journal is reset.
     */
    protected final void afterFlushBlock() {
        try {
            if (f != null)  f.flush();
            journal.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void writeBlock(long filePointer, byte[] buffer, int length, int bufferSize, boolean flagDisableBuffer) {
        int len = bufferSize;
        // Freezing applies only to blocks that start below frozenLimit. len is clipped so that a
        // block crossing the limit counts only its part below it; for example, pointer 4000,
        // buffer 4096 and limit 6000 give len 2000.
        if (this.frozen && (filePointer < frozenLimit)) {
            if ((filePointer + len) >= frozenLimit) len = (int) (frozenLimit - filePointer);

            // A probe range with only the start offset set finds an existing frozen copy of this
            // block.
            int idx = this.blocks.indexOf(new BlockRange(this, filePointer, 0, 0));
            if (idx < 0) {
                byte[] currentBuffer = new byte[this.bufferSize];
                // Reads the block's current on-disk bytes through readAtKeepingPosition into
                // currentBuffer, starting at index length.
                int currentBufferSize = super.readAtKeepingPosition(filePointer, currentBuffer, length, currentBuffer.length - length);
                // New records are appended at the side file's current end. The content starts 48
                // bytes later, and that offset is the end offset stored in the BlockRange.
                long pos = f.getLength();
                if (f != null) {
                    synchronized (f) {
                      f.seek(pos);

                      // write address of block being freeze
                      f.writeLong(filePointer);
                      // write content size
                      f.writeLong(currentBufferSize);

                      if (DEBUG_FREEZE) {
                        DebugLog.log("Freezing block, addressTo = " + pos + ", addressFrom = " + filePointer + ", len = " + len);
                      }
                      // reserve 32 bytes for a marker
                      f.writeLong(0);
                      f.writeLong(0);
                      f.writeLong(0);
                      f.writeLong(0);
            
                      f.write(currentBuffer, length, currentBuffer.length - length);
                    }
                    this.blocks.add(new BlockRange(this, filePointer, pos + 48, currentBufferSize));
                }
            } else {
                BlockRange oldBlockRange = (BlockRange) this.blocks.get(idx);
                // A block that is already frozen is not copied again; its stored size only grows
                // when a later write covers more bytes below the limit.
                if (oldBlockRange.getCount() < len) {
                    BlockRange blockRange = null;
                    f.getLength();
                    if (f != null) {
                        synchronized (f) {
                          long pos = oldBlockRange.getEndOffset();
                          // The size field sits 40 bytes before the content start, right after the
                          // 8-byte source offset and before the 32 reserved bytes.
                          f.seek(pos - 40);
                          f.writeLong(len);
                        }
                        blockRange = new BlockRange(this, oldBlockRange.getStartOffset(), oldBlockRange.getEndOffset(), len);
                        this.blocks.set(idx, blockRange);
                    }
                }
            }
        }

        // The full bufferSize is written to the main file regardless of the clipped len.
        // writeRawData adds no journal chunk here because sys is false, so the writeBytes call
        // below is the only record.
        int len1 = bufferSize;

        seekRaf(filePointer, false);
        writeRawData(buffer, length, len1, false);
        if (journaled) {
            byte[] b1 = new byte[len1];
            System.arraycopy(buffer, length, b1, 0, len1);
            this.journal.writeBytes(path, filePointer, b1, length, len1, flagDisableBuffer);
        }
    }

    public final void setBufferSize(int bufferSize) {
        // The constructor stepped through the side file by bufferSize, so the size is kept
        // unchanged while frozen.
        if (this.frozen) {
            if (DEBUG_FREEZE) {
                DebugLog.log("File " + file.getAbsolutePath() + " is frozen, so buffer size is not set to " + bufferSize +
                             ". Current buffer size = " + this.bufferSize);
            }
        } else {
            super.setBufferSize(bufferSize);
        }
    }

}
