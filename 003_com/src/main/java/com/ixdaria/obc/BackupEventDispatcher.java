/*
 * Holds listeners in the order they were added and sends each of them a per-file event or a
 * completion event. Every listener must implement BackupEventListener2, because both fire methods
 * cast each entry to that type.
 */
package com.ixdaria.obc;

import java.util.EventListener;
import java.util.LinkedList;

public class BackupEventDispatcher implements BackupLogEventSource
{
    private LinkedList listeners = new LinkedList();

    public final void fireBackupEvent( FileTreeNode backupfile )
    {
        // The list size is read again on each pass, so a listener added during dispatch is also
        // called in the same loop.
        for( int i = 0; i < listeners.size(); i++ )
            ( (BackupEventListener2) listeners.get( i ) ).onFileEvent( backupfile );
    }

    public final void fireFinishedEvent()
    {
        for( int i = 0; i < listeners.size(); i++ )
            ( (BackupEventListener2) listeners.get( i ) ).onComplete();
    }

    public final void addListener( EventListener listener )
    {
        listeners.add( listener );
    }
}
