/*
 * Iterator over exactly one row. hasNext is true until next() has returned the row, and remove
 * deletes that row from the table of the given RowIterator, at most once and only after next().
 */
package com.ixdaria.obc;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleRowIterator implements Iterator
{
    private DataFilter row;
    private boolean consumed;
    private boolean removed;
    private final RowIterator rowIterator;
    
    /**
     * Constructor.
     */
    public SingleRowIterator(RowIterator rowIterator, DataFilter row)
    {
        this.rowIterator = rowIterator;
        consumed = false;
        removed = false;
        this.row = row;        
    }
    
    /**
     * @see java.util.Iterator#hasNext()
     */
    public final boolean hasNext()
    {
        // A null row still counts as one element: next() returns null once.
        return ( !consumed );
    }
    
    /**
     * @see java.util.Iterator#next()
     */
    public final Object next()
    {
        if ( consumed )
            throw new NoSuchElementException( "[RowIterator.Single.next] next() has been called already" );
        
        consumed = true;
        
        return ( row );
    }
    
    /**
     * Remove the row from the table.
     * @throws IllegalStateException if remove() was called already or if next() wasn't called yet
     */
    public final void remove()
    {
        // When info logging is on, the delete message is printed before the state checks, so it
        // appears even for a remove() call that fails.
        if ( BlockDBFlags.info ) {
            String msg = DateUtil.getTimestamp() + "[RowIterator.Single.remove][" + RowIterator.getTable(rowIterator).getName() + "]" + " Deleting row='" + row + "'";
            System.out.println( msg );
        }
        
        try {        
        	// These IllegalStateExceptions are caught by the catch below and rethrown as the cause
        	// of a RuntimeException.
        	if ( !consumed ) throw new IllegalStateException( "[RowIterator.Single.remove] next() has never been called" );
            if ( removed ) throw new IllegalStateException( "[RowIterator.Single.remove] remove() has already been called before" );            
            // With a null row, no table delete happens, but the iterator is still marked as
            // removed.
            if ( row != null ) RowIterator.getTable(rowIterator).deleteRow(row);      
            
            // Set only after the delete succeeds, so a failed delete leaves the row available for
            // another remove() attempt.
            removed = true;
        } catch ( Exception e ) {
            RuntimeException exception = new RuntimeException( "[RowIterator.Single.remove] Unknown exception", e );
            if ( BlockDBFlags.info )
                exception.printStackTrace();
            throw ( exception );
        }
    }
    
}
