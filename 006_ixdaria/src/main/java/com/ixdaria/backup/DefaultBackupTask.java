package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;

import java.io.IOException;

/**
 * <b>The DefaultBackupTask class.</b>
 * <p>
 * Backup task for the "FILE" source, switched to the given mode when
 * constructed.
 */
public class DefaultBackupTask extends SchedulerHost
{
    /**
     * Constructs an instance of <code>DefaultBackupTask</code>.
     * 
     * @param context
     *            the application integrator class.
     * @param event
     *            the event object to deliver the backup process events.
     * @exception IOException
     *                if I/O error occurs.
     * @see BackupSetEvent
     */
    public DefaultBackupTask(AppContext context, String set, String destination, String mode, BackupSetEvent event)
        throws IOException
    {
        // Defaults are source "FILE" and task "F".
        this(context, set, destination, "FILE", mode, event, "F");
    }

    public DefaultBackupTask(AppContext context, String set, String destination, String mode, BackupSetEvent event, String task)
        throws IOException
    {
        // Same as the five-argument form but with a caller-given task.
        this(context, set, destination, "FILE", mode, event, task);
    }

    public DefaultBackupTask(AppContext context, String set, String destination, String sourceID, String mode, BackupSetEvent event, String task)
        throws IOException
    {
        super(context, set, destination, sourceID, event, task);
        // Mode is applied only after the SchedulerHost constructor has finished.
        switchToOffsite(mode);
    }
}
