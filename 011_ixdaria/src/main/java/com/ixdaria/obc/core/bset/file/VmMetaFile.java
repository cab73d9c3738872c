/*
 * Opens the backup files of a set as streams wrapped in ChecksumInputStream and parses VM meta
 * strings made of key=value pairs separated by |.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventSource;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.ChecksumInputStream;
import com.ixdaria.vmhost.BackupSetBasic;
import com.ixdaria.vmhost.BfsChecksumException;
import com.ixdaria.vmhost.IndexOpenException;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class VmMetaFile extends BackupSetBasic
{
    public VmMetaFile( String bsPath, String dataPath, String owner, String fileName, EventSource eventSource ) throws BfsChecksumException, IndexOpenException
    {
        super( bsPath, dataPath, owner, false, null, fileName, eventSource );
    }

    /**
     * SneakyThrows lets the IOException escape without a throws clause, and the raw stream is
     * closed if wrapping it fails.
     */
    @SneakyThrows
    public final InputStream openInputStream( BackupFile backupFile )
    {
        InputStream in = null;
        try
        {
            in = backupFile.getInputStream();
            return new ChecksumInputStream( in );
        }
        catch ( IOException e )
        {
            if ( null != in )
            {
                in.close();
            }
            throw e;
        }
    }

    // Parses key=value pairs separated by '|'
    @SneakyThrows
    public static Map parseMeta( String meta )
    {
        // Insertion order is kept, and a repeated key keeps its last value. Empty segments between
        // separators are skipped, and a pair with no key or no value throws a checked Exception
        // that SneakyThrows lets escape without a declaration.
        Map result = new LinkedHashMap( 10 );
        StringTokenizer sepTokenizer = new StringTokenizer( meta, "|" );
        while ( sepTokenizer.hasMoreTokens() )
        {
            String pair = sepTokenizer.nextToken();

            StringTokenizer eqTokenizer = new StringTokenizer( pair, "=" );
            if ( !eqTokenizer.hasMoreTokens() )
            {
                throw new Exception( new StringBuffer( "Broken meta of VM (" ).append( meta ).append( ")" ).toString() );
            }
            String key = eqTokenizer.nextToken();

            if ( !eqTokenizer.hasMoreTokens() )
            {
                throw new Exception( new StringBuffer( "Broken meta of VM (" ).append( meta ).append( ")" ).toString() );
            }
            // Switching the delimiter set to empty returns the rest of the pair with its leading =
            // included, and replaceFirst strips that =: b=x=y gives key b and value x=y, and k==v
            // gives value v.
            String value = eqTokenizer.nextToken( "" ).replaceFirst( "^=+", "" );

            result.put( key, value );
        }

        return result;
    }
}
