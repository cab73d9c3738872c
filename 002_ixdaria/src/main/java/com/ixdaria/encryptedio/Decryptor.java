/*
 * Restore task that opens each version's stored file through DeltaFileUtil and hands it on with
 * its first 1536 bytes skipped. It reports with the decrypt message keys, and its retry window is
 * always closed.
 */
package com.ixdaria.encryptedio;

import java.io.File;
import java.io.InputStream;

public class Decryptor
    extends RestoreFileTask2
{
    public static final String debugProperty = System.getProperty( "com.ixdaria.obc.core.rset.file.Decryptor.debug" );
    /**
     * True only when the system property read above equals "true", ignoring case.
     */
    public static final boolean debugEnabled4 = "true".equalsIgnoreCase( debugProperty );

    /**
     * Field initializers run after the superclass constructor, so context3 and its progressMonitor
     * must already be set by then.
     */
    private String bSetPath = context3.progressMonitor.getJobPath() + File.separator + context3.progressMonitor.getId();

    public Decryptor( RestoreContext context, FileEntry entry, FileRestoreTask2 parentTask, File source, File target, String taskName, boolean check, boolean isAdd )
    {
        super( context, entry, parentTask, source, target, taskName, check, isAdd );
    }

    protected DownloadStream getDownloadInputStream( String tempDir, FileEntry fileEntry, boolean runRestoreBySession, String blockID )
    {
        try
        {
            // The set path is stored on the entry before getFile() is called on it.
            fileEntry.setBSetPath( this.bSetPath );
            InputStream inputStream = DeltaFileUtil.openInputStream( fileEntry.getFile().getAbsolutePath(), true );

            try
            {
                inputStream.skip( 1536l );
                return new DownloadStream( inputStream );
            }
            catch( Exception e )
            {
                // Closing on failure keeps the opened stream from leaking; the exception is
                // rethrown and reaches the outer catch, which rethrows it unchecked.
                inputStream.close();
                throw e;
            }
        }
        catch( Throwable e )
        {
            throw sneakyThrow( e );
        }
    }

    protected void initialize()
    {
        // Replaces the context's message keys without calling super.initialize().
        context3.bsRestoreFileKey = "DECRYPT_FILE";
        context3.errorKey = "DECRYPT_MGR_ERROR";
    }

    protected boolean isRetryWindowOpen()
    {
        return false;
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
