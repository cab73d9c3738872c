package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterates over a list of BackupFileIterator2 instances in turn, skipping null entries.
 */
public class CompositeIterator extends BackupFileIterator2
{
	private ArrayList iterators;
	private BackupFileIterator2 current;

	public CompositeIterator( ArrayList iterators )
	{
		// With null base fields, the inherited checks are inert. Every iterator method is
		// overridden here.
		super( null, null, null );
		this.iterators = iterators;
		Iterator itr = iterators.iterator();
		while( itr.hasNext() )
		{
			BackupFileIterator2 iter = ( BackupFileIterator2 ) itr.next();
			if( iter != null )
			{
				// Starts at the first non-null iterator. current stays null for an empty or
				// all-null list.
				this.current = iter;
				break;
			}
		}
	}

	/**
	 * Checks to see if there are any more elements in the iteration.
	 */
	@Override
	public boolean hasNext()
	{
		if( this.current == null )
			return false;
		try
		{
			if( this.current.hasNext() )
			{
				return true;
			}

			// Moves to the next non-null iterator after the current one and rechecks it, so empty
			// iterators are skipped.
			int i = iterators.indexOf( this.current ) + 1;
			while( i < iterators.size() )
			{
				BackupFileIterator2 iter = ( BackupFileIterator2 ) iterators.get( i );
				if( iter != null )
				{
					this.current = iter;
					return this.hasNext();
				}
				i++;
			}

			return false;
		}
		catch( Throwable t )
		{
			String msg = "[BackupFileIterator.Combined.hasNext]" + " Throwable=" + t.getMessage() + ". " + toString();

			throw new RuntimeException( msg, t );
		}
	}

	/**
	 * Returns the next element in the iteration.
	 */
	@Override
	public Object next()
	{
		// Does not advance to the next iterator itself. Only hasNext switches, so call hasNext
		// before next.
		if( this.current == null )
			return null;
		return this.current.next();
	}

	/**
	 * Not supported.
	 */
	@Override
	public void remove()
	{
		String msg = "[BackupFileIterator.Combined.remove] This method should never be called";
		throw new RuntimeException( msg );
	}

	/**
	 * String representation of this instance.
	 */
	@Override
	public String toString()
	{
		return "[BackupFileIterator.Combined.toString]" + " bfCurrentItr=" + this.current;
	}
}
