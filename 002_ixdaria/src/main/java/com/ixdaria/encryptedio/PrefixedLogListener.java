/*
 * Forwards listener events to the owner's event dispatcher as "[prefix] text", so prefix "scan"
 * gives "[scan] done". Info goes to the normal and server info logs, errors go to the error log,
 * and debug is dropped. owner.event is checked for null before each call, so nothing is sent while
 * it is unset.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

import java.text.MessageFormat;

class PrefixedLogListener extends LogListener
{
    private final String prefix;
    private final BackupCommandBase owner;

    PrefixedLogListener( BackupCommandBase owner, String prefix )
    {
        this.owner = owner;
        this.prefix = prefix;
    }

    public void logInfo( ListenerEvent le )
    {
        String message = MessageFormat.format( "[{0}] {1}", new Object[]{ prefix, le } );

        if( owner.event != null )
        {
            owner.event.fireLogInfoEvent( message );
        }

        if( owner.event != null )
        {
            owner.event.fireLogServerInfoEvent( message );
        }
    }

    public void logError( ListenerEvent le )
    {
        String message= MessageFormat.format( "[{0}] {1}", new Object[]{ prefix, le } );

        if( owner.event != null )
        {
            owner.event.fireLogErrorEvent( message );
        }
    }

    public void logDebug( ListenerEvent le )
    {
        // Do nothing
    }
}
