/*
 * Signals a status through a marker file. Setting or touching the status creates the file if
 * needed and refreshes its modification time, and removing it deletes the file. isStatusSet
 * reports true only while the file exists and was modified within timeoutMs, which defaults to
 * 300000 ms (five minutes). To keep a status alive, setStatus or touchStatus must be called more
 * often than the timeout, and the first isStatusSet that finds a stale file deletes it. Tracing is
 * on when the debug system property equals "true" in any case.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileStatusChannel
{
    private File file;

    private long timeoutMs;

    private static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.ipc.FileIpc.debug"));

    public FileStatusChannel(File file)
    {
        this(file, 300000L);
    }

    public FileStatusChannel(File file, long timeoutMs)
    {
        this.file = file;
        this.timeoutMs = timeoutMs;
    }

    public final void setStatus(String status) throws IOException
    {
        // A null file makes every method a no-op, and isStatusSet then returns false.
        if (this.file == null) return;

        if (DEBUG) System.out.println("[FileIpc] SetStatus(" + status + ")");

        if (DEBUG) System.out.println("[FileIpc] SetStatus File f=" + this.file.getAbsolutePath() + " Check f exist");
        // The status text is written only when the file is created; for an existing file, only the
        // timestamp is refreshed and the old contents stay.
        if (!this.file.exists())
        {
            if (DEBUG) System.out.println("[FileIpc] SetStatus File f=" + this.file.getAbsolutePath() + " does not exist");

            File parentDir = new File(this.file.getParent());
            if (DEBUG) System.out.println("[FileIpc] SetStatus mkdirs parent directory: " + parentDir.getAbsolutePath());
            // Parent directories are made first so that FileOutputStream can create the file.
            FileUtil.makeDirectoriesRecursive(parentDir, true);

            if (DEBUG) System.out.println("[FileIpc] SetStatus create FileOutputStream: " + this.file.getAbsolutePath());
            OutputStream os = new FileOutputStream(this.file);
            try
            {
                if (DEBUG) System.out.println("[FileIpc] SetStatus write status: " + status);
                os.write(status.getBytes("UTF8"));
            }
            finally
            {
                if (DEBUG) System.out.println("[FileIpc] SetStatus os.close ");
                os.close();
            }

            // The file is removed when this JVM exits normally, so the status does not outlive the
            // process.
            this.file.deleteOnExit();
        }

        if (DEBUG) System.out.println("[FileIpc] SetStatus setLastModified: " + this.file.getAbsolutePath());
        this.file.setLastModified(System.currentTimeMillis());
    }

    public final void touchStatus() throws IOException
    {
        if (this.file == null) return;

        if (DEBUG) System.out.println("[FileIpc] SetStatus()");

        if (DEBUG) System.out.println("[FileIpc] SetStatus File f=" + this.file.getAbsolutePath() + " Check f exist");
        if (!this.file.exists())
        {
            File parentDir = new File(this.file.getParent());
            if (DEBUG) System.out.println("[FileIpc] SetStatus mkdirs parent directory: " + parentDir.getAbsolutePath());
            FileUtil.makeDirectoriesRecursive(parentDir, true);
            if (DEBUG) System.out.println("[FileIpc] SetStatus createNewFile: " + this.file.getAbsolutePath());
            // touchStatus creates an empty marker instead of writing status text.
            this.file.createNewFile();
            this.file.deleteOnExit();
        }

        if (DEBUG) System.out.println("[FileIpc] SetStatus setLastModified: " + this.file.getAbsolutePath());
        this.file.setLastModified(System.currentTimeMillis());
    }

    public final void removeStatus2()
    {
        if (DEBUG) System.out.println("[FileIpc] removeStatus()");

        if (this.file == null) return;

        if (!this.file.exists()) return;

        if (DEBUG) System.out.println("[FileIpc] delete file: " + this.file.getAbsolutePath());
        // The result of delete is not checked.
        this.file.delete();
    }

    public final boolean isStatusSet()
    {
        if (this.file == null)
        {
            if (DEBUG) System.out.println("[FileIpc] isSet=false reason: f=null");
            return false;
        }

        if (!this.file.exists())
        {
            if (DEBUG) System.out.println("[FileIpc] isSet=false reason: f does not exist: " + this.file.getAbsolutePath());

            return false;
        }

        // Example: with timeoutMs 300000, a file last modified 301000 ms ago is stale, so it is
        // deleted and false is returned; exactly 300000 ms ago still counts as set.
        if (System.currentTimeMillis() - this.file.lastModified() > this.timeoutMs)
        {
            if (DEBUG) System.out.println("[FileIpc] isSet=false reason: f does not modified more than : " + this.timeoutMs + " f = " + this.file.getAbsolutePath() + " f LastModifed " + this.file.lastModified());
            this.file.delete();
            return false;
        }

        if (DEBUG) System.out.println("[FileIpc] isSet=true");

        return true;
    }
}
