/*
 * Iterator over the rows of an AbstractFileTable that reads one row ahead. hasNext reads the row
 * at the current offset into a fresh row object, stores the offset of the row after it, and keeps
 * the row until next hands it out.
 */
package com.ixdaria.backup;

import java.util.Iterator;

public class BackupIterator implements Iterator
{
	private AbstractFileTable source;
	
	private AbstractRowSource nextItem = null;
    
	private long offset;
    
	public BackupIterator(AbstractFileTable source)
	{
		this.source = source;
        this.offset = 16L;
	}
    
	/**
	 * Stops when the offset reaches the table size or getNextRow returns -1; a row already held is
	 * returned at once, so repeated calls skip nothing.
	 */
	public final synchronized boolean hasNext()
	{
		if (nextItem != null)
		{
			return true;
		}
		
		if (offset == -1)
		{
			return false;
		}
		
		if (source.getSize() <= offset)
		{
			return false;
		}
		
		try
		{
			AbstractRowSource row = (AbstractRowSource) AbstractFileTable.getRowType(source).getMetaData();
			
			offset = source.getNextRow(offset, row);
			
            if (offset == -1)
			{
				return false;
			}
			
			nextItem = row;
			
			return true;
		}
		catch(Exception e)
		{
			// Iterator methods cannot throw checked exceptions, so a read failure surfaces as a
			// RuntimeException carrying only the message.
			throw new RuntimeException(e.getMessage());
		}
	}
    
	/**
	 * Returns null instead of throwing once the table is used up.
	 */
	public final synchronized Object next()
	{
		if (hasNext())
		{
			AbstractRowSource prev = nextItem;
			nextItem = null;
			return prev;
		}
		else
		{
			return null;
		}
	}
    
	public final void remove(){}
    
	public final void finalize() throws Throwable
	{
		super.finalize();
	}
}
