/*
 * Keeps an on-disk chained hash table that maps the hash of a name to a chain of long locations.
 * The file starts with a 16-byte header whose first int is nextOffset, then an int table of
 * blockSize chain heads, then 8-byte entry slots grouped into IndexBlock objects of 32768 entries
 * each. Call create or open before add, and flush or close(true) to persist: add only changes the
 * in-memory header table and blocks, and flush rewrites the whole file from them. After close, add
 * and flush throw until the index is opened again.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * The <i>AFC Index File</i> is a chained hash-table of files indexed by path.
 * <p>
 * The index file is just a huge hash array of integers. Each integer represents
 * the offset of a list of files which have the same hash value of this offset.
 * </p>
 */
class AftIndexFile
    implements AftDebugConfig
{
    /**
     * With 19 bits blockSize is 524288, so the table holds 524288 int heads and hashTableSize is
     * its byte length, 2097152; with 18 bits both halve. blockMask keeps hash keys in
     * 0..blockSize-1.
     */
    private static final int blockBits = PlatformFlags.useSmallIndex ? 18 : 19;
    private static final int blockSize = 1 << blockBits;
    private static final int blockMask = blockSize - 1;
    private static final int hashTableSize = blockSize * 4;
    
    private boolean             opened      = false;
    private boolean             closed      = false;
    private File                file        = null;
    private BlockRandomAccessFile      randomAccessFile   = null;
    private IntArrayRecord      headerTable = null; // Hash header table
    /**
     * IndexBlock instances in entry order; list position i covers entry numbers i*32768 to
     * i*32768+32767.
     */
    private ArrayList           blocks      = null;
    /**
     * Byte offset of the next free entry slot, also written at byte 0 by flush; add raises it by 8
     * each time.
     */
    private int                 nextOffset  = 0;

    private Identifiable2         parent      = null;

    // Cached last key
    private String lastKey = null;
    private int lastHash = -1;
    
    public AftIndexFile(File file, Identifiable2 parent)
    {
        this.file = file;
        this.parent = parent;

        blocks = new ArrayList(32);
    }

    public final void create()
    {
        if (DEBUG)
        {
            System.out.println(new StringBuffer().append(DateUtil.getTimestamp()).append("[AFTIndexFile.create] Creating ").append(file.getPath())
                    .toString());
        }

        // Starts from an empty table: the old file is removed and nothing is read from disk.
        file.delete();

        // The first entry goes right after the 16-byte header and the hash table, e.g. 16 +
        // 2097152 = 2097168 with 19 block bits.
        nextOffset = hashTableSize + 16;
        headerTable = new IntArrayRecord(this);

        opened = true;
        closed = false;
    }

    public final void open()
        throws IOException
    {
        if (DEBUG)
        {
            System.out.println(new StringBuffer().append(DateUtil.getTimestamp()).append("[AFTIndexFile.open] Opening ").append(file.getPath()).toString());
        }

        if (opened)
        {
            String message = new StringBuffer().append("[AFTIndexFile.open] '").append(file.getPath()).append("' has been opened already").toString();

            throw new IOException(message);
        }

        blocks.clear();

        randomAccessFile = new BlockRandomAccessFile(file, "rw");

        try
        {
            randomAccessFile.seekTo(0); // Plain file pointer
            // The stored nextOffset lets add continue after the last entry written in an earlier
            // session.
            nextOffset = randomAccessFile.readInt();
            randomAccessFile.seekTo(16); // Length mark + Padded Header
            headerTable = new IntArrayRecord(this, true);

            // Only whole 262144-byte blocks after the header are counted; the int cast applies to
            // the difference before the division, so a trailing partial block is dropped.
            int headerSize = 16 + hashTableSize;

            // Each block holds 32768 entries of 8 bytes
            int blockCount = (int) (file.length() - headerSize) / 262144;

            for (int i = 0; i < blockCount; i++)
            {
                IndexBlock block = new IndexBlock(this, i, true);
                blocks.add(block);
            }
        }
        finally
        {
            // The file stays open only while the header table and blocks are built; flush opens it
            // afresh to write.
            randomAccessFile.closeFile();
        }

        opened = true;
        closed = false;
    }

    public final void deleteFile()
        throws IOException
    {
        if (DEBUG)
        {
            System.out.println(new StringBuffer().append(DateUtil.getTimestamp()).append("[AFTIndexFile.deleteFile] Delete ").append(file.getPath())
                    .toString());
        }

        // A created or opened index must be closed before its file may be deleted.
        if (!closed && opened)
        {
            String message = new StringBuffer().append("[AFTIndexFile.deleteFile] '").append(file.getPath()).append("' has not been closed").toString();

            throw new IOException(message);
        }

        if (file != null)
        {
            file.delete();
        }
    }

    public final void add(String name, long offset)
        throws IOException
    {
        if (!opened)
        {
            String message = new StringBuffer().append("[AFTIndexFile.add] '").append(file.getPath()).append("' has not been opened").toString();

            throw new IOException(message);
        }
        if (closed)
        {
            String message = new StringBuffer().append("[AFTIndexFile.add] '").append(file.getPath()).append("' has been closed already").toString();

            throw new IOException(message);
        }

        int key = computeHash(name);
        
        // Prepends a new entry to this hash's chain: the entry stores the previous head as its
        // link plus the location, then the header slot points at the new entry's offset. Two names
        // with the same hash thus give head -> second entry -> first entry.
        int old = headerTable.getValue(key);
        putEntry(nextOffset, old, offset);
        headerTable.setValue(key, nextOffset);
        // Advancing one 8-byte slot at a time fills blocks strictly in order.
        nextOffset += 8;
    }

    public final Identifiable2 getParent()
    {
        return parent;
    }

    public final void close(boolean flush)
        throws IOException
    {
        if (!opened)
        {
            String message = new StringBuffer().append("[AFTIndexFile.close] '").append(file.getPath()).append("' has not been opened").toString();

            throw new IOException(message);
        }

        if (DEBUG)
        {
            System.out.println(new StringBuffer().append(DateUtil.getTimestamp()).append("[AFTIndexFile.close] Close ").append(file.getPath()).toString());
        }

        // Flushing has to come before headerTable is cleared and blocks are released, because
        // flush writes both.
        if (flush)
        {
            flush();
        }

        opened = false;
        headerTable = null;

        IndexBlock block;

        for (Iterator iter = blocks.iterator(); iter.hasNext();)
        {
            block = (IndexBlock) iter.next();
            block.release();
        }

        blocks.clear();
        closed = true;
        opened = false;
    }

    public final void flush()
        throws IOException
    {
        if (file == null)
        {
            return;
        }
        if (!opened)
        {
            String message = new StringBuffer().append("[AFTIndexFile.flush] '").append(file.getPath()).append("' has not been opened").toString();

            throw new IOException(message);
        }
        if (closed)
        {
            String message = new StringBuffer().append("[AFTIndexFile.flush] '").append(file.getPath()).append("' has been closed already").toString();

            throw new IOException(message);
        }

        if (DEBUG)
        {
            System.out.println(new StringBuffer().append(DateUtil.getTimestamp()).append("[AFTIndexFile.flush] Flushing ").append(file.getPath()).toString());
        }

        randomAccessFile = new BlockRandomAccessFile(file, "rw", 15);

        try
        {
            // Writes the 16-byte header (nextOffset, then three zero ints), the hash table from
            // byte 16, then every block in list order, so each block lands at the offset its
            // entries were numbered for.
            randomAccessFile.seekTo(0);

            // Length mark
            randomAccessFile.writeInt(nextOffset);

            // Padding up to the 16-byte header
            randomAccessFile.writeInt(0);
            randomAccessFile.writeInt(0);
            randomAccessFile.writeInt(0);

            IntArrayRecord.writeValuesOf(headerTable, randomAccessFile);

            IndexBlock block;

            for (Iterator iter = blocks.iterator(); iter.hasNext();)
            {
                block = (IndexBlock) iter.next();
                block.writeTo(randomAccessFile);
            }
        }
        finally
        {
            randomAccessFile.closeFile();
        }
    }

    private final IndexBlock getBlock(int offset)
    {
        // Entry number is (offset - 16 - hashTableSize) / 8 and the block is that number / 32768;
        // e.g. offset 2359312 with 19 block bits gives entry 32768, block 1.
        int i = ((((offset - 16) - hashTableSize) >> 3) >> 15);

        if (i < blocks.size())
        {
            IndexBlock block = (IndexBlock) blocks.get(i);
            
            return block;
        }
        else
        {
            // For offsets produced by add, which advances one slot at a time, this appended block
            // is the requested one.
            IndexBlock block = new IndexBlock(this, blocks.size());
            blocks.add(block);
            
            return block;
        }
    }

    private final void putEntry(int offset, int next, long location)
    {
        // The low 15 bits of the entry number give the slot inside its block, 0 to 32767.
        int index = (((offset - 16) - hashTableSize) >> 3) & 0x7fff;

        getBlock(offset).setEntry(index, next, location);
    }

    private final IndexEntry getEntry(int offset)
    {
        int index = (((offset - 16) - hashTableSize) >> 3) & 0x7fff;

        return getBlock(offset).entryAt(index);
    }

    /**
     * Hashes the UTF-8 bytes with CRC32 and keeps the low blockBits bits, e.g. CRC 0x12345678 with
     * 19 bits gives 0x45678. A one-entry cache returns the previous hash when the same name is
     * asked for twice in a row.
     */
    private final int computeHash(String name)
        throws UnsupportedEncodingException
    {
    	// Check if last key is the same
		if(lastKey != null && lastKey.equals(name)) {
			return lastHash;
		}
		
		byte bytes[] = name.getBytes("UTF-8");

		CRC32 crc = new CRC32();
		crc.reset();
		crc.update(bytes);
		crc.getValue();
		
		int key = ((int) crc.getValue()) & blockMask;
		
		lastKey = name;
		lastHash = key;
		
		return key;
    }

    static final int getBlockSize()
    {
        return blockSize;
    }

    /**
     * Static accessors give other classes in the package read access to an instance's private
     * state.
     */
    static final BlockRandomAccessFile getRandomAccessFile(AftIndexFile index)
    {
        return index.randomAccessFile;
    }

    static final File getFile(AftIndexFile index)
    {
        return index.file;
    }

    static final boolean isOpened(AftIndexFile index)
    {
        return index.opened;
    }

    static final boolean isClosed(AftIndexFile index)
    {
        return index.closed;
    }

    static final IntArrayRecord getHeaderTable(AftIndexFile index)
    {
        return index.headerTable;
    }

    static final int computeHashFor(AftIndexFile index, String name)
        throws UnsupportedEncodingException
    {
        return index.computeHash(name);
    }

    static final IndexEntry getEntryFor(AftIndexFile index, int offset)
    {
        return index.getEntry(offset);
    }
}
