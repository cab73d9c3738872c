/*
 * Lets a caller block until the restore of one file has finished: run only marks the task
 * finished, and waitUntilFinished polls that flag every 100 ms until it is set or the session is
 * cancelled.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.DependentTask;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.TaskItem;

public class WaitableTask implements DependentTask, PostRestoreTask
{
    private final RestoreSession session;
    private String path;
    /**
     * Volatile so the write in run is seen by a thread polling in waitUntilFinished.
     */
    private volatile boolean finished;

    public WaitableTask( RestoreSession session, String path )
    {
        this.finished = false;
        this.session = session;
        this.path = path;
    }

    public boolean accept( TaskItem item )
    {
        if ( !( item instanceof RestoreFileTask ) )
        {
            return false;
        }

        String itemPath = ( ( RestoreFileTask )item ).getPath();
        return path.equals( itemPath );
    }

    public void done()
    {
        return;
    }

    public void run()
    {
        this.finished = true;
    }

    public String getPath()
    {
        return path;
    }

    public boolean waitUntilFinished()
    {
        while ( !session.cancelled && !finished )
        {
            (new Sleeper()).sleep( 100L ); // wait a bit
        }

        // False means the wait ended by cancellation before run set the flag.
        return this.finished;
    }
}
