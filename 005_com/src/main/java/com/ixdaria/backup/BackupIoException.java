/*
 * Defines an IOException subclass whose no-argument constructor takes its message from a shared
 * static MessageResolver under the default key.
 */
package com.ixdaria.backup;

import java.io.IOException;

/**
 * A general backup I/O exception.
 *
 */
public class BackupIoException extends IOException
{
    private final static MessageResolver messageResolver = new MessageResolver();
    
   public BackupIoException() 
    {
        this( messageResolver.getMessage( MessageResolver.DEFAULT_KEY ) );
    }
    
    public BackupIoException( final String message )
    {
        super( message );
    }
}
