/*
 * Reads and writes a fixed-size header block at the start of a storage file, holding the entries
 * that HeaderBase keeps. A header is written as a six-byte id, then the serialized entries, then
 * 0xFF padding up to blockSize. When the entries do not fit, the main file gets only a placeholder
 * block marked HEADER_ID_5A, and the full header goes to a separate extension file marked
 * HEADER_ID_5B. readHeader follows the same marker to choose where to parse from. File access goes
 * through BackupFileStore when one is given and through java.io otherwise.
 */
package com.ixdaria.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FileHeader extends HeaderBase
{
    /**
     * All three ids are six bytes long, which HEADER_ID_LENGTH and every blockSize - id.length
     * calculation rely on; readHeader tells the 5A and 5B ids apart by their first two bytes only.
     */
    public final static byte[] HEADER_ID = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06};

    public final static byte[] HEADER_ID_5A = new byte[] {0x05, 0x0A, 0x00, 0x00, 0x00, 0x00};

    public final static byte[] HEADER_ID_5B = new byte[] {0x05, 0x0B, 0x00, 0x00, 0x00, 0x00};

    private final static int HEADER_ID_LENGTH = HEADER_ID.length;

    private File fileStorageFile;

    private File headerExtFile;

    /**
     * Total size of one header block including the id; with 512, the entries may take at most 506
     * bytes.
     */
    private int blockSize;
    
    private BackupFileStore fileStorage;

    /**
     * Starts equal to HEADER_ID. writeHeaders sets it to 5A and 5B, writeBlock back to HEADER_ID,
     * and readHeader reads it into a new array.
     */
    private byte[] id = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06};

    public FileHeader(File file, File headerExtFile, int blockSize, BackupFileStore fileStorage)
    {
        this.fileStorageFile = file;
        this.headerExtFile = headerExtFile;
        this.blockSize = blockSize;
        this.fileStorage = fileStorage;
    }

    /**
     * Builds the payload of a placeholder block: blockSize - id.length bytes, all set to 0xFF,
     * which loadBytesAt reads as no entries.
     */
    private byte[] emptyBlock()
    {
        byte[] block = new byte[blockSize - id.length];

        for (int i = 0; i < block.length; i++)
        {
            block[i] = (byte)-1;
        }

        return block;
    }

    @Override
    public void loadBytes(byte[] bytes)
        throws CorruptBlockException
    {
        loadBytesAt(bytes, 0);
    }

    /**
     * Replaces the current entries with those parsed from bytes, starting at start and stopping at
     * the end of the array or at a 0xFF byte where an entry would begin, which is how the padding
     * ends the list.
     */
    @Override
    public void loadBytesAt(byte[] bytes, int start)
        throws CorruptBlockException
    {
        // clear list.
        clearEntries();

        int index = start;
        while (bytes.length > index && bytes[index] != (byte)-1)
        {
            BlockReader block = BlockFactory.readBlock(bytes, index);
            addEntry(block);
            // Each entry's reported length moves index to the start of the next entry.
            index = index + block.getLength();
        }
    }

    /**
     * Writes the header either as one block or, when it is too large, as a placeholder block plus
     * an extension file. super.toBytes() is used instead of toBytes() because the override here
     * returns the whole padded block, not just the entries.
     */
    public void writeTo(boolean replaceExisting, DataOutput locator)
        throws IOException
    {
        byte[] bytes = super.toBytes();
        // header too large for one block: write it to the extension file
        if (bytes.length > blockSize - id.length)
        {
            setProperty("TYPE", "ATT");
            // The TYPE property is set first and the entries are serialized again, so the
            // extension header that gets written includes it.
            writeHeaders(super.toBytes(), replaceExisting, locator);
        }
        else
        {
            writeBlock(bytes, replaceExisting, locator);
        }
    }

    /**
     * Order matters: id must be HEADER_ID_5A while the placeholder block is written and
     * HEADER_ID_5B while the extension file is written, since each write copies the current id
     * into its output; id is left as 5B afterwards.
     */
    private void writeHeaders(byte[] headerBytes, boolean replaceExisting, DataOutput locator)
        throws IOException
    {
        // Write the first file header with HEADER_ID_5A
        id = HEADER_ID_5A;
        byte[] emptyBlock = emptyBlock();
        writeBlockToFile(emptyBlock, fileStorageFile, replaceExisting, locator);

        id = HEADER_ID_5B;
        writeHeaderToFile(headerBytes, headerExtFile, replaceExisting);
    }

    private void writeBlock(byte[] bytes, boolean replaceExisting, DataOutput locator)
        throws IOException
    {
        id = HEADER_ID.clone();
        writeBlockToFile(bytes, fileStorageFile, replaceExisting, locator);
    }

    /**
     * Lays out id, bytes and 0xFF padding in one blockSize array; bytes must be no longer than
     * blockSize - id.length or arraycopy throws. The block overwrites offset 0 of the file when
     * there is no locator, or when it replaces a file that already has content; otherwise it goes
     * to the locator.
     */
    private void writeBlockToFile(byte[] bytes, File file, boolean replaceExisting,
        DataOutput locator)
        throws IOException
    {
        // create directory structure if necessary.
        File dir = file.getParentFile();
        if (dir != null && !dir.exists())
        {
            dir.mkdirs();
        }
        // delete a directory with the same name as the desired file.
        if (file.exists() && file.isDirectory())
        {
            // Removes a directory occupying the target path so the file can be created there.
            file.delete();
        }
        if (locator == null || (replaceExisting && file.exists() && file.length() != 0))
        {
            if (fileStorage == null)
            {
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                try
                {
                    raf.seek(0);
                    byte[] block = new byte[blockSize];
                    System.arraycopy(id, 0, block, 0, id.length);
                    System.arraycopy(bytes, 0, block, id.length, bytes.length);
                    for (int i = bytes.length + id.length; i < block.length; i++)
                    {
                        block[i] = (byte)-1;
                    }
                    raf.write(block);
                }
                finally
                {
                    raf.close();
                }
            }
            else
            {
                // The storage handle is opened in rw mode with replaceExisting passed through, and
                // it is released in finally even if the write fails.
                FileHandle fh = fileStorage.openHandle(file.getPath(), "rw", replaceExisting, false);
                try
                {
                    fh.seek(0);
                    byte[] block = new byte[blockSize];
                    System.arraycopy(id, 0, block, 0, id.length);
                    System.arraycopy(bytes, 0, block, id.length, bytes.length);
                    for (int i = bytes.length + id.length; i < block.length; i++)
                    {
                        block[i] = (byte)-1;
                    }
                    fh.write(block);
                }
                finally
                {
                    fh.release();
                }
            }
        }
        else
        {
            byte[] block = new byte[blockSize];
            System.arraycopy(id, 0, block, 0, id.length);
            System.arraycopy(bytes, 0, block, id.length, bytes.length);
            for (int i = bytes.length + id.length; i < block.length; i++)
            {
                block[i] = (byte)-1;
            }
            // With a locator and no replacement, the block is written at the locator's current
            // position instead of to the file.
            locator.write(block);
        }
    }

    /**
     * Writes the extension header as id, headerBytes and padding. The header is not cut to
     * blockSize, so an oversized header makes a file longer than one block, and padding is added
     * only when the header is shorter.
     */
    private void writeHeaderToFile(byte[] headerBytes, File file, boolean replaceExisting)
        throws IOException
    {
        if (fileStorage == null)
        {
            // create directory structure if necessary.
            File dir = file.getParentFile();
            if (dir != null && !dir.exists())
            {
                dir.mkdirs();
            }
            // delete a directory with the same name as the desired file.
            if (file.exists() && file.isDirectory())
            {
                file.delete();
            }
            OutputStream out = null;
            out = new BufferedOutputStream(new FileOutputStream(file), 2048);
            try
            {
                out.write(id);
                out.write(headerBytes);
                if (headerBytes.length + id.length < blockSize)
                {
                    byte[] blankSpace = new byte[blockSize - id.length - headerBytes.length];
                    for (int i = 0; i < blankSpace.length; i++)
                    {
                        blankSpace[i] = (byte)-1;
                    }
                    out.write(blankSpace);
                }
            }
            finally
            {
                out.close();
            }
        }
        else
        {
            String filePath = file.getPath();

            // create directory structure if necessary.
            File dir = file.getParentFile();
            if (dir != null && !fileStorage.exists(dir.getPath()))
            {
                fileStorage.mkdirs(dir.getPath());
            }

            // delete a directory with the same name as the desired file.
            if (fileStorage.isDirectory(filePath))
            {
                fileStorage.delete(filePath);
            }

            OutputStream out = null;
            out = fileStorage.openOutputStream(filePath, false, replaceExisting, "FileHeader.writeExt");
            try
            {
                out.write(id);
                out.write(headerBytes);
                if (headerBytes.length + id.length < blockSize)
                {
                    byte[] blankSpace = new byte[blockSize - id.length - headerBytes.length];
                    for (int i = 0; i < blankSpace.length; i++)
                    {
                        blankSpace[i] = (byte)-1;
                    }
                    out.write(blankSpace);
                }
            }
            finally
            {
                out.close();
            }
        }
    }

    /**
     * Reads the specified File.
     */
    public void readHeader()
        throws IOException
    {
        // Opens the main file, reads the six-byte id and dispatches on it. HEADER_ID means the
        // entries are in the rest of this block, and a 5A prefix sends parsing to the extension
        // file. A 5B prefix in the main file raises DuplicateHeaderException, and anything else
        // raises InvalidHeaderException. The stream is closed in finally on every path.
        InputStream in = null;
        if (fileStorage == null)
        {
            in = new BufferedInputStream(new FileInputStream(fileStorageFile), 2048);
        }
        else
        {
            in = fileStorage.openInputStream(fileStorageFile.getPath(), 11);
        }
        try
        {
            // read first 6 bytes of header
            id = new byte[HEADER_ID.length];
            // id is replaced by what was read, so after this call it holds the file's marker
            // rather than the last one written.
            readFully(in, id);
            if (Arrays.equals(HEADER_ID, id))
            {
                // read to end of header
                byte[] bytes = new byte[blockSize - id.length];
                // Reads exactly the rest of the block, so a file shorter than blockSize fails here
                // with CorruptBlockException.
                readFully(in, bytes);
                // parse bytes
                loadBytes(bytes);
            }
            else if (HEADER_ID_5A[0] == id[0] && HEADER_ID_5A[1] == id[1])
            {
                readHeaderExt();
            }
            else if (HEADER_ID_5B[0] == id[0] && HEADER_ID_5B[1] == id[1])
            {
                String msg = "Found HEADER_ID_5B for file '" + fileStorageFile.toString() + "'";
                throw new DuplicateHeaderException(msg);
            }
            else
            {
                String msg = "Incorrect file header '" + fileStorageFile.toString() + "'";
                throw new InvalidHeaderException(msg);
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Checks that the extension file starts with a 5B marker by its first two bytes and then hands
     * the rest of the stream to loadFrom; a mismatch raises InvalidHeaderException, and the stream
     * is closed in finally.
     */
    private void readHeaderExt()
        throws IOException
    {
        byte[] bytes = new byte[HEADER_ID_LENGTH];

        InputStream in = null;
        
        if (fileStorage == null)
        {
            in = new BufferedInputStream(new FileInputStream(headerExtFile), 8192);
        }
        else
        {
            in = fileStorage.openInputStream(
                headerExtFile.getPath(), 13);
        }

        try
        {
            // read first 6 bytes of attribute header
            readFully(in, bytes);
            if (HEADER_ID_5B[0] == bytes[0] && HEADER_ID_5B[1] == bytes[1])
            {
                loadFrom(in);
            }
            else
            {
                String msg = "[FileHander.readHeaderExt] ";
                msg += "Cannot find HEADER_ID_5B for '" + headerExtFile.toString() + "'";
                throw new InvalidHeaderException(msg);
            }
        }
        finally
        {
            in.close();
        }
    }

    @Override
    public byte[] toBytes()
    {
        return buildHeader();
    }

    /**
     * Returns a full blockSize array of HEADER_ID, the entry bytes and 0xFF padding. It always
     * uses HEADER_ID rather than the current id, and arraycopy throws when the entries exceed
     * blockSize - 6.
     */
    public byte[] buildHeader()
    {
        byte[] originalBytes = super.toBytes();
        byte[] bytes = new byte[blockSize];

        System.arraycopy(HEADER_ID, 0, bytes, 0, HEADER_ID.length);
        System.arraycopy(originalBytes, 0, bytes, HEADER_ID.length, originalBytes.length);
        for (int i = HEADER_ID.length + originalBytes.length; i < bytes.length; i++)
        {
            bytes[i] = (byte)-1;
        }

        return bytes;
    }

    /**
     * Reads bytes from an InputStream.
     * Blocks until all requested bytes have been read, end of file is reached, or an IOException occurs.
     *
     * This convenience method throws a CorruptBlockException if it reaches the end of file before reading max
     * bytes.
     *
     * @param in The InputStream to read from.
     * @param bytes an array of bytes to store what is read.
     * @throws CorruptBlockException when there are no more bytes to read.
     * @throws IOException if an I/O problem happens while reading.
     *
     */
    private static void readFully(InputStream in, byte[] bytes)
        throws IOException
    {
        // Loops because read may return fewer bytes than asked for, with i counting the bytes
        // filled so far; for an empty array, a read of length zero returns 0 and the loop ends at
        // once.
        for (int i = 0;;)
        {
            int k = in.read(bytes, i, bytes.length - i);

            if (k == -1)
            {
                // Reaching the end of the stream before the array is full is treated as a damaged
                // block.
                throw new CorruptBlockException("Block Corruption");
            }
            if ((i = i + k) == bytes.length)
            {
                break;
            }
        }
    }
}
