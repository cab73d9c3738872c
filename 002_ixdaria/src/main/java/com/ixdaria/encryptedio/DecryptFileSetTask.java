/*
 * Restores one file from a chain of backup versions and hands the result to an output factory.
 * restore runs runDeltaRestore, which sorts the entry's versions into delta entries and one base
 * entry. With no deltas, the base is restored straight to the target. Otherwise the base is
 * downloaded to a temporary file and a merge with the collected deltas is queued. newRestoreTask
 * makes each per-file restore task a Decryptor, and postRestore queues a RestoreTargetTask built
 * from the file name, size and output factory.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.obc.ByteUtil2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class DecryptFileSetTask
    extends FileRestoreTask2
{
    private String fileName;
    private String displayName;
    /**
     * Supplies output streams by file name and expected size, and is also handed to the
     * RestoreTargetTask queued in postRestore.
     */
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

    /**
     * The stream is sized from backupEntry.getFileSize(), not from the fileSize field given to the
     * constructor.
     */
    public OutputStream openOutputStream()
        throws IOException
    {
        return outputFactory.createOutputStream( fileName, backupEntry.getFileSize() );
    }

    public void restore()
        throws RestoreException, InterruptedException
    {
        runDeltaRestore();
    }

	protected void runDeltaRestore()
		throws RestoreException, InterruptedException
	{
		// Created lazily, once per task, keyed by the entry's path, and later passed to
		// DeltaFileCollector.
		if( deltaCache == null )
		{
			deltaCache = new NamedList( backupEntry.getPath() );
		}

        FileEntry lastEntry = null;
        ArrayList list = backupEntry.getVersions();

        manager.ui.setCurrentSize( new Long( backupEntry.getStoredSize() ) );

        File tmpFile = null;
		manager.ui.logInfo( manager.messages.getMessage( manager.bsRestoreFileKey,
													getDisplayPath(),
													ByteUtil2.formatSize( backupEntry.getStoredSize(), 2 ) ) );
		manager.ui.logDetail( manager.messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL",
													manager.messages.getMessage( manager.downloadingKey ) ),
						getDisplayPath(), 0 );

        // Returning here skips postRestore, so nothing is queued for the output factory.
        if( isDeltaChainValid( list ) == false )
        {
            // *** delta corrupted ***
            String message = manager.messages.getMessage( "DELTA_CORRUPT" );
            manager.ui.logError( message );
            manager.ui.logDetail( message, getDisplayPath(), -1 );
            return;
        }
        // Versions typed "D" or "I" are queued as deltas, and any other type replaces lastEntry,
        // so the last non-delta version in list order becomes the base. For versions [full, D, D]
        // the base is the full entry and two deltas are queued.
        for( int i = 0; i < list.size(); i++ )
        {
            if( manager.stopRequested )
                throw new RestoreException( manager.messages.getMessage( "USER_INTERRUPTED" ) );

			FileEntry fentry = (FileEntry) list.get( i );
            if( "D".equals( fentry.getType() ) ||
				"I".equals( fentry.getType() ) )
			{
				deltaTasks.add( fentry );
			}
			else
			{
				lastEntry = fentry;
				// The temporary file is chosen from each non-delta entry's backup job, so it ends
				// up matching whichever entry is left in lastEntry.
				tmpFile = getDeltaTmpFile( fentry.getBackupJob() );               
			}
		}

		if( lastEntry == null )
		{
            // *** delta corrupted ***
            String message = manager.messages.getMessage( "DELTA_CORRUPT" );
            manager.ui.logError( message );
            manager.ui.logDetail( message, getDisplayPath(), -1 );
            return;
		}

		// With no deltas, e.g. versions [full1, full2], full2 is restored directly into target
		// with check off and the last flag set from !manager.overwriteAll.
		if( deltaTasks.size() == 0 )
		{
            if( manager.stopRequested )
                throw new RestoreException( manager.messages.getMessage( "USER_INTERRUPTED" ) );

            new RestoreFileTask( manager, this, lastEntry, tmpFile, target, false, !manager.overwriteAll ).restore();
		}
		else
		{
			// full -> deltas
            target.getParentFile().mkdirs();

            // A plain FileRestoreTask2 is used as parent for the base download and the delta
            // collection, instead of this task.
            FileRestoreTask2 parentTask = new FileRestoreTask2( manager, backupEntry, target, displayName );

			// must download
            new RestoreFileTask( manager, parentTask, lastEntry, tmpFile, null, true, true ).restore();
            ArrayList deltas = new DeltaFileCollector( manager, parentTask, deltaTasks, deltaCache, displayName ).getDeltaFiles();

			// wait 25 seconds
			// loop 5 ( 25 / 5 ) times & bail out if there's a task to process
			// before 25 seconds
			for( int j = 0; j < 5 && !hasPendingTask(); j++ )
				Thread.sleep( 5 * 1000 );

            // The merge runs through manager.logger. The stop check below only reports a stop and
            // does not cancel the queued merge.
            MergeRestoreTask mergeDeltaTask = new MergeRestoreTask( manager, this, deltas, tmpFile, displayName );
            manager.logger.execute( mergeDeltaTask, "[MergeDeltaTask] " + displayName );

            if( manager.stopRequested )
                throw new RestoreException( manager.messages.getMessage( "USER_INTERRUPTED" ) );
        }

        postRestore();
    }

    public RestoreFileTask2 newRestoreTask( FileEntry entry, File source, File target, String taskName,
                                                   boolean check, boolean isAdd ) 
    {
        // Every restore task requested through this hook is a Decryptor with this task as parent,
        // and all arguments are passed through unchanged.
        return new Decryptor( manager, entry, this, source, target, taskName, check, isAdd );
    }

    protected void postRestore()
    {
        try
        {
            // Any Throwable from building or queuing the task is wrapped in an IOException that
            // keeps the cause, then rethrown unchecked.
            RestoreTargetTask postSetTask = new RestoreTargetTask( fileName, fileSize, outputFactory );
            manager.logger.execute( postSetTask, "[PostSetVMwareFileTask] " + displayName );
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
        // The cast is unchecked and erased at runtime, so the original Throwable propagates
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
