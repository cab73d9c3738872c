/*
 * Receives a serialized disk stream and restores it to a VM disk. The bytes arrive in order as an
 * encoded header, then the chunk data that the header sizes, then block data. write buffers the
 * first two parts, decodes the header once it is full, loads and opens the target disk once the
 * chunk is full, and streams the rest through a block writer. The count field and the writer's
 * byte count together drive isComplete, and close releases the disk handle.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.backup.DiskInfo;
import com.ixdaria.backup.VCenterConnection;
import com.ixdaria.backup.VddkDisk;
import com.ixdaria.backup.VmVddkDeltaFile;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VddkOutputStream extends OutputStream
{
    private VCenterConnection store;        // passed on when loading the target disk
    private DiskInfo target;                // target disk information
    private String path;
    private int count = 0;                  // bytes of disk header and chunk data received so far
    private byte[] header = null;           // encoded disk header
    private VddkDisk vmDisk = null;         // VDDK Disk
    private DiskHeader chunk = null;        // decoded disk header
    private DiskStreamWriter blockWriter = null;
    private boolean closed = false;

    private BufferedOutputStream mirror = null;
    private VddkDisk cachedDisk = null;

    public VddkOutputStream(VCenterConnection store, DiskInfo target, String path)
    {
        this.store = store;
        this.target = target;
        this.path = path;
        header = HeaderCodec.newHeaderBuffer();
    }

    /**
     * Only the first call has an effect: it closes the disk handle and drops the writer, disk and
     * header. Later writes then return without doing anything.
     */
    public void close()
    {
        if (! closed)
        {
            closed = true;
            if (vmDisk != null) vmDisk.closeHandle();
            blockWriter = null;
            vmDisk = null;
            header = null;
        }
    }

    public void write(int b) throws IOException
    {
        write(new byte[] { (byte) (b & 0xFF) }, 0, 1);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        int nCopied = 0;
        // Invalid arguments, a finished transfer or a closed stream all close the stream and
        // return silently rather than throwing.
        if (buffer == null || offset < 0 || offset >= buffer.length ||
            length <= 0 || (length - offset) > buffer.length || isComplete() || isClosed())
        {
            close();
            return;
        }
        // Further down, this local copy becomes a position within the chunk data, while the field
        // keeps the running total of header and chunk bytes. For example, with a 64-byte header
        // buffer and a fresh stream, a 100-byte write puts 64 bytes in the header and leaves 36
        // for the chunk.
        int count = this.count;
        if (count < header.length)
        {
            nCopied = header.length - count;
            if (length < nCopied) nCopied = length;
            System.arraycopy(buffer, offset, header, count, nCopied);
            this.count += nCopied;
            count += nCopied;
            length -= nCopied;
            offset += nCopied;
        }
        if (chunk == null && count >= header.length)
        {
            try
            {
                // decode disk header
                chunk = HeaderCodec.readHeader(header);
            }
            catch (Exception e)
            {
                throw new IOException(e.getMessage());
            }
            if (mirror != null) mirror.write(header, 0, header.length);
        }
        if (length <= 0) return;           // no more data
        if (chunk == null)
            throw new IOException("File is corrupted (VDDK)");
        // A decoded header without chunk data ends the write here, so any further bytes in this
        // call are dropped.
        if (chunk.data == null) return;    // no chunk data
        count -= header.length;            // convert to data position
        if (count < chunk.data.length)
        {
            nCopied = chunk.data.length - count;
            if (length < nCopied) nCopied = length;
            System.arraycopy(buffer, offset, chunk.data, count, nCopied);
            this.count += nCopied;
            count += nCopied;
            length -= nCopied;
            offset += nCopied;
        }
        if (blockWriter == null && count >= chunk.data.length)
        {
            vmDisk = VmVddkDeltaFile.load(chunk.header, chunk.data, store, target);
            if (vmDisk == null)
            {

            }
            if (vmDisk == null)
                throw new IOException("File is corrupted (VDDK)");
            // Without a mirror or a cached disk, the loaded disk is keyed by its snapshot id and
            // opened for writing; a failed open throws.
            if (mirror == null || cachedDisk == null)
            {
                vmDisk.setKey(vmDisk.getSnapshotId());
                if (!vmDisk.open(false))
                    throw new IOException("Fail to connect to VM disk (VDDK)");
            }
            else
            {
                // reuse the cached disk when mirroring
                vmDisk = cachedDisk;
            }
            blockWriter = vmDisk.newReader();
            if (mirror != null)
            {
                // also copy the written data to the mirror stream
                if (blockWriter != null) blockWriter.setOutputStream(mirror);
                mirror.write(chunk.data, 0, chunk.data.length);
            }
        }
        // Only bytes past the header and chunk reach the block writer. Writer failures are
        // rethrown as IOException carrying only the message.
        if (length > 0 && blockWriter != null) try
        {
            blockWriter.write(buffer, offset, length);
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public long getTotalSize()
    {
        long total = 0L;
        if (header != null) total += header.length;
        if (chunk != null && chunk.data != null) total += chunk.data.length;
        if (blockWriter != null) total += blockWriter.getTotalSize();
        return total;
    }

    public long getWritten()
    {
        return (count + (blockWriter != null ? blockWriter.getBytesWritten() : 0L));
    }

    /**
     * Before the header is decoded, the total counts only the header while the count stays below
     * it, so completion cannot be reached until the chunk and writer sizes are known.
     */
    public boolean isComplete()
    {
        return (getWritten() >= getTotalSize());
    }

    public String getPath()
    {
        return path;
    }

    public boolean isClosed()
    {
        return closed;
    }
}
