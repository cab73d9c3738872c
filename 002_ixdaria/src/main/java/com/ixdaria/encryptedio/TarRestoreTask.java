/*
 * Restores a tar archive by giving the caller a pipe to write into. A TarExtractor on its own
 * thread reads the other end of the pipe and extracts under the root returned by
 * BackupSetMatcher.getRestoreRoot.
 */
package com.ixdaria.encryptedio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class TarRestoreTask
    extends FileRestoreTask2
    implements RestoreConstants
{
    private TarExtractor extractor;

    public TarRestoreTask( RestoreContext context, BackupEntry entry, File target,
                           String taskName )
    {
        super( context, entry, target, taskName );
    }

    public void stop()
    {
        // The extractor is only set by openOutputStream, so stop does nothing before that call.
        if( extractor != null )
            extractor.stop();
    }

    public OutputStream openOutputStream() throws IOException
    {
        PipeBuffer pipe = new PipeBuffer( 65536, 2 );

        File extractRoot = BackupSetMatcher.getRestoreRoot( target );
        // Without a root the method throws before any thread starts, and the message adds the
        // target path on a new line.
        if( extractRoot == null )
        {
            String message = manager.messages.getMessage( "BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION" );
            message += "\n" + getTargetPath();
            throw new IOException( message );
        }

        extractor = new TarExtractor( pipe.getInputStream(), extractRoot, null, manager );
        Thread thread = new Thread( extractor, "[TarExtractor]" + jobName );
        thread.start();

        return pipe;
    }
}
