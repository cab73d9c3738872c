/*
 * Turns payload events into actions on the owning BackupSetTask3, reaching its state only through
 * that class's static accessors. Info, warning and error events append text to the owner's
 * file-info log, and warnings and errors also fire a log backup event and, when a reporter exists,
 * set its status. onFileStart and onFileEnd mark the owner cancelled and set a stop status.
 * Timeout, progress, limit, quota and snapshot events pass their text to the owner's file monitor,
 * and merge, split, rename, move and copy pass a FileEvent's node, path and size, each only when a
 * monitor exists.
 */
package com.ixdaria.obc;

class BackupLogListener6
    extends AbstractLogListener
{
    private final BackupSetTask3 owner;

    BackupLogListener6( BackupSetTask3 owner)
    {
        this.owner = owner;
    }

    public final void
    doLogInfo( PayloadEvent event)
    {
        // The event's toString text is the logged message; info events touch neither the reporter
        // status nor the backup event source.
        BackupSetTask3.getFileInfo( owner).logInfo( event.toString());
    }
    
    public final void
    doLogWarn( PayloadEvent event)
    {
        BackupSetTask3.getFileInfo( owner).logWarn( event.toString());

        // The fired entry carries the warning text as key, an empty value and index -1, the same
        // shape doLogError builds.
        KeyValueEntry result = new KeyValueEntry();
        result.key = event.toString();
        result.value = "";
        result.index = -1;
        owner.eventSource.fireLogBackupEvent( result);

        // The reporter is fetched once for the null test and again for the call; with no reporter
        // the status step is skipped, and nothing here reads the status already set before setting
        // a new one.
        if ( BackupSetTask3.getReporter( owner) != null) BackupSetTask3.getReporter( owner).setStatus( "BS_STOP_SUCCESS_WITH_WARNING");
    }
    
    public final void
    doLogError( PayloadEvent event)
    {
        Object obj = event.getPayload();

        // For an Exception payload its getMessage is used, which may be null; any other payload
        // falls back to the event text. Example: a payload of new IOException("x") logs and fires
        // "x".
        String errorMsg = obj instanceof Exception ? 
            ( (Exception)obj).getMessage() : event.toString();

        BackupSetTask3.getFileInfo( owner).logError( errorMsg);

        KeyValueEntry result = new KeyValueEntry();
        result.key = errorMsg;
        result.value = "";
        result.index = -1;
        owner.eventSource.fireLogBackupEvent( result);

        if ( BackupSetTask3.getReporter( owner) != null) BackupSetTask3.getReporter( owner).setStatus( "BS_STOP_SUCCESS_WITH_ERROR");
    }
    
    public final void
    onFileStart( PayloadEvent event)
    {
        // onFileStart and onFileEnd both set the owner's cancelled flag to true and differ only in
        // the status string given to the reporter.
        BackupSetTask3.setCancelled( owner, true);

        if ( BackupSetTask3.getReporter( owner) != null) BackupSetTask3.getReporter( owner).setStatus( "BS_STOP_BY_SYSTEM_ERROR");
    }

    public final void
    onFileEnd( PayloadEvent event)
    {
        BackupSetTask3.setCancelled( owner, true);

        if ( BackupSetTask3.getReporter( owner) != null) BackupSetTask3.getReporter( owner).setStatus( "BS_STOP_BY_USER");
    }

    public final void
    onTimeout( PayloadEvent event)
    {
        // With no file monitor the event is dropped; the four text-forwarding handlers below
        // follow the same rule.
        if ( BackupSetTask3.getFileMonitor( owner) != null)
        {
            String path = event.toString();
            BackupSetTask3.getFileMonitor( owner).handleTimeout( path);
        }
    }
    
    public final void
    onProgress( PayloadEvent event)
    {
        if ( BackupSetTask3.getFileMonitor( owner) != null)
        {
            String message = event.toString();
            BackupSetTask3.getFileMonitor( owner).handleProgress( message);
        }
    }

    public final void
    onLimit( PayloadEvent event)
    {
        if ( BackupSetTask3.getFileMonitor( owner) != null)
        {
            String message = event.toString();
            BackupSetTask3.getFileMonitor( owner).handleLimit( message);
        }
    }

    public final void
    onQuota( PayloadEvent event)
    {
        if ( BackupSetTask3.getFileMonitor( owner) != null)
        {
            String message = event.toString();
            BackupSetTask3.getFileMonitor( owner).handleQuota( message);
        }
    }

    public final void
    onSnapshot( PayloadEvent event)
    {
        if ( BackupSetTask3.getFileMonitor( owner) != null)
        {
            String message = event.toString();
            BackupSetTask3.getFileMonitor( owner).handleSnapshot( message);
        }
    }

    public final void
    onMerge( PayloadEvent event)
    {
        if ( BackupSetTask3.getFileMonitor( owner) != null)
        {
            // The payload must be a FileEvent, or a ClassCastException is thrown. It is cast only
            // when a monitor exists.
            FileEvent payload = (FileEvent)event.getPayload();
            BackupFile node = payload.getNode();
            String path = payload.getPath();
            long size = payload.getSize();
            BackupSetTask3.getFileMonitor( owner).handleMerge( node, path, size);
        }
    }

    public final void
    onSplit( PayloadEvent event)
    {
        // Unpacks the FileEvent the same way as onMerge, under the same cast rule, and passes
        // node, path and size to handleSplit; rename, move and copy below repeat this pattern.
        if ( BackupSetTask3.getFileMonitor( owner) != null)
        {
            FileEvent payload = (FileEvent)event.getPayload();
            BackupFile node = payload.getNode();
            String path = payload.getPath();
            long size = payload.getSize();
            BackupSetTask3.getFileMonitor( owner).handleSplit( node, path, size);
        }
    }

    public final void
    onRename( PayloadEvent event)
    {
        if ( BackupSetTask3.getFileMonitor( owner) != null)
        {
            FileEvent payload = (FileEvent)event.getPayload();
            BackupFile node = payload.getNode();
            String path = payload.getPath();
            long size = payload.getSize();
            BackupSetTask3.getFileMonitor( owner).handleRename( node, path, size);
        }
    }

    public final void
    onMove( PayloadEvent event)
    {
        if ( BackupSetTask3.getFileMonitor( owner) != null)
        {
            FileEvent payload = (FileEvent)event.getPayload();
            BackupFile node = payload.getNode();
            String path = payload.getPath();
            long size = payload.getSize();
            BackupSetTask3.getFileMonitor( owner).handleMove( node, path, size);
        }
    }

    public final void
    onCopy( PayloadEvent event)
    {
        if ( BackupSetTask3.getFileMonitor( owner) != null)
        {
            FileEvent payload = (FileEvent)event.getPayload();
            BackupFile node = payload.getNode();
            String path = payload.getPath();
            long size = payload.getSize();
            BackupSetTask3.getFileMonitor( owner).handleCopy( node, path, size);
        }
    }
}
