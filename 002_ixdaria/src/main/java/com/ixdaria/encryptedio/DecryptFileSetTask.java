package com.ixdaria.encryptedio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Decrypts a file set into streams from outputFactory. After restoring, a RestoreTargetTask is run
 * with the file name and size.
 */
public class DecryptFileSetTask
    extends FileRestoreTask2
{
    private String fileName;
    private String displayName;
    private VmHost outputFactory;
    private long fileSize;

    public DecryptFileSetTask( RestoreContext context, BackupEntry entry, File target,
                                String fileName, long fileSize, VmHost outputFactory )
    {
        super( context, entry, target, fileName );
        this.fileName = fileName;
        this.outputFactory = outputFactory;
        this.displayName = this.fileName;
        this.fileSize = fileSize;
    }

    public OutputStream openOutputStream()
        throws IOException
    {
        return outputFactory.createOutputStream( fileName, entry.getModifiedTime() );
    }

    protected void restore()
        throws RestoreException, InterruptedException
    {
        runDeltaRestore();
    }

	/**
	 * Walks the entry chain. "D" and "I" entries become deltas; every other entry is a base, and
	 * the last one wins together with its temp file.
	 */
	protected void runDeltaRestore()
		throws RestoreException, InterruptedException
	{
		if( namedList == null )
		{
			namedList = new NamedList( entry.getFullPath() );
		}

        FileEntry lastEntry = null;
        ArrayList list = entry.getEntries();

        context.ui.setTotalSize( new Long( entry.getSize() ) );

        File tmpFile = null;
		context.ui.logMessage( context.messages.getMessage( context.startMessageKey,
													getDisplayPath(),
													com.ixdaria.afc.util.SizeFormatter.format( entry.getSize() ) ) );
		context.ui.updateStatus( context.messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL",
													context.messages.getMessage( context.symbolKey ) ),
						getDisplayPath(), 0 );

        // A broken chain is logged and returns without postRestore.
        if( isDeltaChainValid( list ) == false )
        {
            // *** delta corrupted ***
            String message = context.messages.getMessage( "DELTA_CORRUPT" );
            context.ui.logError( message );
            context.ui.updateStatus( message, getDisplayPath(), -1 );
            return;
        }
        for( int i = 0; i < list.size(); i++ )
        {
            if( context.stopRequested )
                throw new RestoreException( context.messages.getMessage( "USER_INTERRUPTED" ) );

			FileEntry fentry = (FileEntry) list.get( i );
            if( "D".equals( fentry.getType() ) ||
				"I".equals( fentry.getType() ) )
			{
				deltaTasks.add( fentry );
			}
			else
			{
				lastEntry = fentry;
				tmpFile = getDeltaTmpFile( fentry.getBackupJob() );               
			}
		}

		// A chain with no base entry is handled the same way as a broken chain.
		if( lastEntry == null )
		{
            // *** delta corrupted ***
            String message = context.messages.getMessage( "DELTA_CORRUPT" );
            context.ui.logError( message );
            context.ui.updateStatus( message, getDisplayPath(), -1 );
            return;
		}

		// Without deltas, the base is restored straight to target.
		if( deltaTasks.size() == 0 )
		{
            if( context.stopRequested )
                throw new RestoreException( context.messages.getMessage( "USER_INTERRUPTED" ) );

            new RestoreFileTask( context, this, lastEntry, tmpFile, target, false, !context.overwriteAll ).restore();
		}
		else
		{
			// full -> deltas
            target.getParentFile().mkdirs();

            FileRestoreTask2 parentTask = new FileRestoreTask2( context, entry, target, displayName );

			// must download
            new RestoreFileTask( context, parentTask, lastEntry, tmpFile, null, true, true ).restore();
            ArrayList deltas = new DeltaFileCollector( context, parentTask, deltaTasks, namedList, displayName ).getDeltaFiles();

			// wait 25 seconds
			// loop 5 ( 25 / 5 ) times & bail out if there's a task to process
			// before 25 seconds
			for( int j = 0; j < 5 && !hasPendingTask(); j++ )
				Thread.sleep( 5 * 1000 );

            // The merge runs through context.logger. The stop check below only reports a stop and
            // does not cancel the queued merge.
            MergeRestoreTask mergeDeltaTask = new MergeRestoreTask( context, this, deltas, tmpFile, displayName );
            context.logger.execute( mergeDeltaTask, "[MergeDeltaTask] " + displayName );

            if( context.stopRequested )
                throw new RestoreException( context.messages.getMessage( "USER_INTERRUPTED" ) );
        }

        // Reached by both branches, but never after a corrupt-chain return.
        postRestore();
    }

    public RestoreFileTask2 createDecryptTask( FileEntry entry, File source, File target, String taskName,
                                                   boolean check, boolean isAdd ) 
    {
        return new FileSetDecryptor( context, entry, this, source, target, taskName, check, isAdd );
    }

    /**
     * Any failure is wrapped in an IOException and thrown undeclared.
     */
    protected void postRestore()
    {
        try
        {
            RestoreTargetTask postSetTask = new RestoreTargetTask( fileName, fileSize, outputFactory );
            context.logger.execute( postSetTask, "[PostSetVMwareFileTask] " + displayName );
        }
        catch( Throwable t )
        {
            String message = "[DecryptFileSet.postDecrypt] Unexpected error. " + t.getMessage();
            IOException e = new IOException( message );
            e.initCause( t );
            throw sneakyThrow( e );
        }
    }

    protected String getDisplayPath()
    {
        return displayName;
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
