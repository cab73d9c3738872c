/*
 * Writes a file tree into a tar stream on a worker thread for its ChunkedTarStream owner, sharing
 * the writer, pipe, source, buffer size and error slot through the owner's static accessors. run
 * creates the writer on the owner's pipe, marks it ready, walks the tree depth first and closes
 * the writer in a finally block; an IOException is stored on the owner instead of being thrown.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class FileTreeWriter implements Runnable
{
    private final ChunkedTarStream owner;

    FileTreeWriter(final ChunkedTarStream owner)
    {
        this.owner = owner;
    }

    public final void writeTree(File source, int source_prefix_length) throws IOException
    {
        if (source == null) return;

        String pathname = source.getPath();

        if (source.isFile())
        {
            // Example: root /data gives a prefix length of 6, the path plus its separator, so
            // /data/a/b.txt becomes the entry a/b.txt.
            String src = pathname.substring(source_prefix_length);
            ArchiveFileEntry ze = new ArchiveFileEntry(source);
            ze.setName(src);
            ChunkedTarStream.getWriter(this.owner).putNextEntry(ze);
            FileInputStream in = new FileInputStream(source);
            try
            {
                // copy data from stream
                int size = ChunkedTarStream.getBufferSize(this.owner);
                byte[] buf = new byte[size];
                int n;
                while ((n = in.read(buf)) != -1)
                {
                    ChunkedTarStream.getWriter(this.owner).write(buf, 0, n);
                }
                ChunkedTarStream.getWriter(this.owner).closeEntry();
            }
            finally
            {
                // close stream
                in.close();
            }
        }
        else // directory
        {
            // The root gets no entry because its path is shorter than the prefix; only
            // subdirectories get an empty entry.
            if (pathname.length() > source_prefix_length)
            {
                String dir = pathname.substring(source_prefix_length);
                ArchiveFileEntry ze = new ArchiveFileEntry(source);
                ze.setName(dir);
                ChunkedTarStream.getWriter(this.owner).putNextEntry(ze);
                ChunkedTarStream.getWriter(this.owner).closeEntry();
            }

            File[] items = source.listFiles();
            // listFiles returns null on an I/O error or for a non-directory, and the loop treats
            // that as empty.
            for (int i = 0; items != null && i < items.length; i++)
            {
                writeTree(items[i], source_prefix_length);
            }
        }
    }

    public final void run()
    {
        try
        {
            ChunkedTarStream.setWriter(this.owner, new TarWriter(ChunkedTarStream.getPipeOut(this.owner)));
            try
            {
                ChunkedTarStream.getWriter(this.owner).setLevel(2);
                // Ready is flagged as soon as the writer exists and its level is set, before any
                // entry is written.
                ChunkedTarStream.setWriterReady(this.owner, true);

                writeTree(ChunkedTarStream.getSource(this.owner), ChunkedTarStream.getSource(this.owner).getPath().length() + 1);
            }
            finally
            {
                ChunkedTarStream.getWriter(this.owner).close();
            }
        }
        catch (IOException e)
        {
            ChunkedTarStream.setWriterError(this.owner, e);
        }
    }
}
