/*
 * Checked exception for malformed decrypt-set info; the no-argument form uses a fixed default
 * message.
 */
package com.ixdaria.encryptedio;

public class DecryptSetException
    extends Exception
{
    public DecryptSetException()
    {
        super( "Unspecified [DownloadAdCmd.Expt]" );
    }

    public DecryptSetException( String message )
    {
        super( message );
    }
}
