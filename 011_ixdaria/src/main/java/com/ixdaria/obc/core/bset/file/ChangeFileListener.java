/*
 * Sets its owner's eventFired on any changed, deleted, updated or reset data event, which makes
 * the owner's checkFile and processFile stop handling files.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetListenerAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class ChangeFileListener extends BackupSetListenerAdapter
{
    private final BackupSetChangeFile owner;

    ChangeFileListener( final BackupSetChangeFile owner )
    {
        super();
        this.owner = owner;
    }

    public void onDataChanged( ListenerEvent data )
    {
        // Writes the protected field directly, which works because both classes share a package.
        owner.eventFired = true;
    }

    public void onDataDeleted( ListenerEvent data )
    {
        owner.eventFired = true;
    }

    public void onDataUpdated( ListenerEvent data )
    {
        owner.eventFired = true;
    }

    public void onDataReset( ListenerEvent data )
    {
        owner.eventFired = true;
    }
}
