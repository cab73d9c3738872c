package com.ixdaria.backup;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over exactly one row: next hands out the given DataStream once, and remove deletes it
 * from the BlockDatabase through deleteRow, at most once and only after next.
 */
class SingleRowIterator implements Iterator
{
    private DataStream row;
    
    private boolean consumed;
    private boolean removed;
    private final BlockDatabase table; 
    
    public SingleRowIterator(BlockDatabase blockDB, DataStream streamInfo)
    {
        table = blockDB; 
        consumed = false;
        removed = false;
        row = streamInfo; 
    }
    
    public final boolean hasNext()
    {
        // Stays true until next has been called, even when the row is null.
        return !consumed;
    }
    
    public final Object next() 
    {
        if( consumed )
        {
            throw new NoSuchElementException("[BlockDB.SingleRowIterator.next] next() has been called already");
        }
        
        consumed = true;
        return row; 
    }
    
    public final void remove()
    {
        // The debug line is printed before the state checks, so it appears even for a remove that
        // then fails.
        if(BlockDatabase.debug)
        {
            StringBuffer localStringBuffer = new StringBuffer();
            localStringBuffer.append(DateUtil.getTimestamp()).append("[BlockDB.SingleRowIterator.remove][").append(BlockDatabase.getName(table)).append("]")
                     .append(" Deleting row='").append(row).append("'");
            System.out.println(localStringBuffer.toString());
        }
    
        try
        {
            if (!consumed)
            {
                throw new IllegalStateException("[BlockDB.SingleRowIterator.remove] next() has never been called");
            }

            if (removed)
            {
                throw new IllegalStateException("[BlockDB.SingleRowIterator.remove] remove() has already been called before");
            }

            // A null row is never passed to deleteRow but still counts as removed.
            if(row != null)
            {
                table.deleteRow(row);
            }
        
            removed = true;    
        }
        catch(Exception localException)
        {
            // Every failure, including the two IllegalStateExceptions above, reaches the caller as
            // this RuntimeException, with the original exception as its cause.
            RuntimeException localRuntimeException = new RuntimeException("[BlockDB.SingleRowIterator.remove] Unknown exception", localException);

            if (BlockDatabase.debug)
            {
                localRuntimeException.printStackTrace();
            }

            throw localRuntimeException;
        }
    }
}
