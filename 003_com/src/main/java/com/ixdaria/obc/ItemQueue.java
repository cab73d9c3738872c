package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.List;

public class ItemQueue
{
    private ArrayList currentEntries = new ArrayList( 64 );

    private ArrayList currentItems = new ArrayList( 64 );

    private ArrayList otherEntries = new ArrayList( 64 );

    private ArrayList otherItems = new ArrayList( 64 );

    private String label = "";

    private String status = "";

    private ArrayList history = new ArrayList( 64 );

    private ArrayList exceptions = new ArrayList( 64 );

    /**
     * add an entry to the current or the other entries, depending on its client id
     */
    public final void addCurrentEntry( BackupFile file )
    {
        if( "Current".equals( file.getClientId() ) )
        {
            currentEntries.add( file );
        }
        else
        {
            otherEntries.add( file );
        }
    }

    /**
     * add an item to the current or the other items, depending on its client id
     */
    public final void addItem( BackupFile file )
    {
        if( "Current".equals( file.getClientId() ) )
        {
            currentItems.add( file );
        }
        else
        {
            otherItems.add( file );
        }
    }

    public final List getItems()
    {
        return currentItems;
    }

    /**
     * swap each flagged item in the current items with the first item
     */
    public final void promoteFlaggedItem()
    {
        for( int i = 0 ; i < currentItems.size() ; i++ )
        {
            BackupFile file = (BackupFile) currentItems.get( i );
            if( !file.isTypeTwo() || i <= 0 )
            {
                continue;
            }

            BackupFile firstItem = (BackupFile) currentItems.get( 0 );
            currentItems.set( 0, file );
            currentItems.set( i, firstItem );
        }
    }

    /**
     * record an exception caught during processing
     */
    public final void addException( Exception exception )
    {
        exceptions.add( exception );
    }
}
