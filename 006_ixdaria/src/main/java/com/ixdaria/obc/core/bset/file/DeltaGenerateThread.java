package com.ixdaria.obc.core.bset.file;

import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.FileOperationType;

/**
 * <b>DeltaGenerateThread</b> performs the local delta file generation
 * <p>Any error generated from this class is intercepted and provide a message
 *  back to the user.
 *
 */
class DeltaGenerateThread extends Thread
{
    private final FileRequestGenerator parent;
    
    /**
     * Creates a new instance.
     * @param owner the parent <b>FileRequestGenerator</b> 
     * @param name name of this thread.
     */
    DeltaGenerateThread(FileRequestGenerator owner, String name)
    {
        super(name);
        this.parent = owner;
    }
    
    /**
     * For every <b>BackupFileLocal</b> found in the queue a delta file is
     * generated and the file is submitted as an update.  While the queue is
     * empty the thread sleeps for 1 second before checking again.
     * 
     * <p>Errors are reported to the user through the backup set event.
     */
    public void run()
    {
        // Polls until stopped. A stop is noticed after the current delta finishes or within one 1
        // second sleep.
        while (!parent.stopped)
        {
            if (parent.deltaQueue.isEmpty())
            {
                parent.sleeper.sleep(1000L); // check again after 1 sec
            }
            else
            {
                try
                {
                    // Works on a clone, so the operation type set below changes only the copy.
                    BackupFileLocal file = (BackupFileLocal)parent.deltaQueue.dequeue().clone();
                    // paused stays true while the delta is generated and submitted. The finally
                    // block clears it on every outcome.
                    parent.paused = true;
                    
                    BackupFileLocal files = parent.generateDelta(file);
                    file.setOperationType(FileOperationType.UPDATE_FILE);
                    parent.bfTable.addUpdate(file);
                    
                    // The update is recorded in bfTable even when no delta was produced. Only a
                    // non-null delta is submitted, with the delta's size.
                    if (files != null)
                    { 
                        parent.requestSetManager.submit(file, false, files.getSize());
                    }
                }
                catch (Exception e)
                {
                    // A failure is logged, and the loop moves on to the next queued file.
                    parent.backupSetEvent.fireLogErrorEvent(
                        "[RequestGenerator.DeltaGenerateThrd.run] Unknown error " + e.getMessage());
                }
                finally
                {
                    parent.paused = false;
                }
            }
        }
    }
}
