/*
 * Signals a file header problem as an AftIndexException, with a default message when none is
 * given.
 */
package com.ixdaria.backup;

public class FileHeaderException extends AftIndexException 
{

    public FileHeaderException()
    {
        super("Unspecified [FileHeader.Expt]");
    }

    public FileHeaderException( String msg )
    {
        super( msg );
    }    
}
