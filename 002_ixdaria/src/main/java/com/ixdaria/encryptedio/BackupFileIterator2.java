package com.ixdaria.encryptedio;

import java.util.Iterator;

/**
 * Iterates over the indexed file entries of a backup set that are accepted by an optional filter.
 */
public class BackupFileIterator2 implements Iterator
{
	private BackupSetIndex fileSystem;
	private Iterator iterator;
	private FileSelectionFilter filter;

	private FileEntry cachedNext = null;
	private FileEntry lastReturned = null;

	private boolean closed = false;

	public BackupFileIterator2( Iterator iterator, BackupSetIndex fileSystem, FileSelectionFilter filter )
	{
		this.iterator = iterator;
		this.fileSystem = fileSystem;
		this.filter = filter;
	}

	/**
	 * Checks to see if there are any more elements in the iteration.
	 */
	public boolean hasNext()
	{
		// Checked before the cached entry, so a corrupted index fails even when an entry is
		// already buffered.
		if( this.fileSystem != null && fileSystem.isCorrupted() )
		{
			String msg = "[BackupFileIterator.hasNext]" + this.fileSystem.toString() + " is invalid";
			throw new RuntimeException( msg );
		}

		// A buffered entry makes repeated hasNext calls return true without advancing the
		// underlying iterator.
		if( this.cachedNext != null )
			return true;

		while( !closed )
		{
			FileEntry fe;
			try
			{
				if( !this.iterator.hasNext() )
				{
					return false;
				}

				fe = ( FileEntry ) this.iterator.next();
			}
			catch( Throwable t )
			{
				// Any read failure marks the index corrupted. Later calls then throw at the
				// corruption check above.
				if( this.fileSystem != null )
				{
					this.fileSystem.setIndexCorrupted( "[BackupFileIterator.hasNext]" );
				}

				String msg = "[BackupFileIterator.hasNext]" + " Throwable=" + t.getMessage() + ". " + toString();

				throw new RuntimeException( msg, t );
			}

			// Skip entries that are not in the index.
			if( !fe.isInIndex() )
				continue;
			// Skip entries rejected by the filter.
			if( filter != null && !filter.accepts( fe ) )
				continue;

			this.cachedNext = fe;
			return true;
		}
		return false;
	}

	/**
	 * Returns the next element in the iteration.
	 */
	public Object next()
	{
		if( this.fileSystem != null && this.fileSystem.isCorrupted() )
		{
			String s = "[BackupFileIterator.next]" + this.fileSystem.toString() + " is invalid";
			throw new RuntimeException( s );
		}

		// hasNext fills cachedNext. Clearing it afterwards lets the following call fetch a new
		// entry.
		if( this.hasNext() )
		{
			this.lastReturned = this.cachedNext;

			this.cachedNext = null;

			if( this.fileSystem != null )
			{
				// Home path and LFS are set only when a file system is given.
				this.lastReturned.setBSetPath( this.fileSystem.getHome().getPath() );
				this.lastReturned.setLFS( this.fileSystem.getLFS() );
			}

			this.lastReturned.setCanonicalPath( this.lastReturned.getFullPath() );

			return this.lastReturned;
		}
		// An exhausted iteration returns null instead of throwing NoSuchElementException.
		return null;
	}

	/**
	 * Removes from the underlying collection the last element returned by the underlying iterator.
	 */
	public void remove()
	{
		this.iterator.remove();
	}

	/**
	 * String representation of this instance.
	 */
	@Override
	public String toString()
	{
		String msg = "[BackupFileIterator.toString]" + " bfCachedNext=" + this.cachedNext + " bfLastReturn=" +
			( this.lastReturned == null ? "null" : this.lastReturned.toString() ) + " bClose=" + this.closed
			+ " bfs=" + ( this.fileSystem == null ? "null" : this.fileSystem.toString() ) + " itr=" +
			( this.iterator == null ? "null" : this.iterator.toString() ) + " ff=" +
			( this.filter == null ? "null" : this.filter.toString() );

		return msg;
	}
}
