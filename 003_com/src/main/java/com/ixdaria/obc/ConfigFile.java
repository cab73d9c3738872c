/*
 * Holds application settings as string key/value pairs in a map, seeded with defaults for heap
 * sizes, the hour-in-day flag and the product name. `load` reads the file given to the constructor
 * and overwrites or adds entries line by line. Callers then read values through `getAttribute` or
 * the typed helpers. Any setting the file leaves out keeps its constructor default, so `load` must
 * run after construction for file values to take effect.
 */
package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ConfigFile
{
    public File file = null;

    /**
     * Raw map that holds only String keys and values. Defaults are put in by the constructor and
     * later replaced by `load` or the setters.
     */
    private HashMap settings = null;

    public ConfigFile( File file )
    {
        this.file = file;

        this.settings = new HashMap();

        // Default heap option values, stored as strings. They can be replaced through
        // `setXms`/`setXmx` or by the file.
        settings.put( "app.system.ui.vm.opt.xms", "32" );
        settings.put( "app.system.ui.vm.opt.xmx", "384" );
        settings.put( "app.system.common.format.datetime.hourinday", "true" );

        settings.put( "app.system.product.name", "acb" );
    }

    /**
     * A null value deletes the key instead of storing null. After that, `getAttribute` returns
     * null for the key, and the constructor default is gone as well.
     */
    public final void setAttribute( String attribute, String value )
    {
        if( value == null )
        {
            removeAttribute( attribute );
            return;
        }

        settings.put( attribute, value );
    }

    public final String getAttribute( String attribute )
    {
        return (String) ( settings.get( attribute ) );
    }

    public final Object removeAttribute( String attribute )
    {
        return (String) settings.remove( attribute );
    }

    public final void load()
    throws IOException
    {
        readFile();
    }

    /**
     * Each line must hold an '=', otherwise the whole load stops with an IOException. This
     * includes blank lines, because "" has no '='. Lines read before the failure stay applied.
     */
    private final void readFile()
    throws IOException
    {
        FileInputStream fis = null;
        BufferedReader br = null;
        String str = null;
        String key = null;
        String value = null;
        int p = -1;

        if( !file.exists() )
            throw new IOException( "File \"" + file.getName() + "\" does not exist." );
        
        fis = new FileInputStream( file );
        try
        {
        br = new BufferedReader( new InputStreamReader( fis ) );

        while( ( str = br.readLine() ) != null )
        {
            // Only the first '=' splits the line. For example, "a=b=c" gives key "a" and value
            // "b=c".
            p = str.indexOf( "=" );
            if( p == -1 )
                throw new IOException( "[ConfigFile.readAttrib] Character '=' not found " );
            
            key = str.substring( 0, p );
            value = str.substring( p + 1 );
             
            try
            {
                // A failure to store one entry is ignored, and reading goes on with the next line.
                putAttribute( key, value );
            }
            catch( Exception ex )
            {
            }
        }

        }
        finally
        {
            // Closing the file stream in finally releases the file even when a line without '='
            // throws.
            fis.close();
        }
    }

    private final void putAttribute( String key, String value )
    throws IOException
    {
        if( key == null )
            throw new IOException( "[ConfigFile.readAttrib] Attribute is null." );

        settings.put( key, value );
    }
    
    public final void setXms( String value )
    {
        setAttribute( "app.system.ui.vm.opt.xms", value );
    }

    public final void setXmx( String value )
    {
        setAttribute( "app.system.ui.vm.opt.xmx", value );    
    }
    
    public final boolean isHourInDay()
    {
        // Case is ignored, so "TRUE" counts as true.
        return "true".equalsIgnoreCase( this.getAttribute( "app.system.common.format.datetime.hourinday" ) );
    }

    public final String getProductName()
    {
        return this.getAttribute( "app.system.product.name" );    
    }
}
