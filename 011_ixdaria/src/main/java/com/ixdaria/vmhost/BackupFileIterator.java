/*
 * Wraps an iterator of BackupFile objects and yields only those marked as in the index and
 * accepted by the optional filter. hasNext reads ahead and parks the first match in cachedNext, so
 * repeated hasNext calls consume no more input. next hands out that parked file after stamping it
 * with the index's files-dir path, local file system and canonical path. When an index is given,
 * the isCorrupted check at the start of hasNext and next throws before any reading.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Iterator;

/**
 * Filters output from underlying iterator by returning only files that are in the index and
 * accepted by the optional filter.
 */
public class BackupFileIterator implements Iterator
{
	private BackupFile cachedNext = null;
	
	private BackupFile lastReturned = null;

	private Iterator iterator;

	private NameFilter filter;

	private boolean closed = false;

	private BackupSetIndex archive;

	public BackupFileIterator(Iterator _iterator, BackupSetIndex _archive, NameFilter _filter)
	{
		iterator = _iterator;
		archive = _archive;
		filter = _filter;
	}

	/*
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext()
	{
	    if(archive != null && archive.isCorrupted())
	    {
            throw new RuntimeException("[BackupFileIterator.hasNext]" + archive.toString() + " is invalid");
	    }
		
		// A match parked by an earlier hasNext is still pending, so answer without reading ahead
		// again.
		if (cachedNext != null)
			return true;

		while (!closed)
		{
			BackupFile bf;
			try
			{
				if (!iterator.hasNext())
				{
					return false;
				}

				bf = (BackupFile) iterator.next();
			}
			catch(Throwable t)
			{
		        // Any failure while reading, including errors, is first recorded on the index and
		        // then rethrown wrapped with this iterator's state.
		        if(archive != null)
		        {
		            archive.markCorrupted("[BackupFileIterator.hasNext]");
		        }
		        
	            String s = "[BackupFileIterator.hasNext] Throwable=" + t.getMessage() + ". " + this.toString();
	            throw new RuntimeException(s, t);
			}

			// Is this file in index, and is it accepted by the filter?
			if (bf.isInIndex() && (filter == null || filter.accepts(bf)))
			{
				// Yes, it's here ...
				cachedNext = bf;
				return true;
			}
		}

		// Must be closed!
		return false;
	}

	/*
	 * @see java.util.Iterator#next()
	 */
	public Object next()
	{
        if(archive != null && archive.isCorrupted())
        {
            throw new RuntimeException("[BackupFileIterator.next]" + archive.toString() + " is invalid");
        }
        
		if (hasNext())
		{
			// Clearing cachedNext makes the following hasNext read ahead for a new match; without
			// it next would return the same file again.
			lastReturned = cachedNext;
			cachedNext = null;

			if(archive != null){
			        // Set only when an index was given; the canonical path below is set in every
			        // case.
			        lastReturned.setBSetPath(archive.getFilesDir().getPath());
			        lastReturned.setLFS(archive.getLocalFs());
			}
			
			lastReturned.setCanonicalPath(lastReturned.getFullPath());

			return lastReturned;
		}

		// No match remains, so null is returned instead of an exception.
		return null;
	}

	/*
	 * @see java.util.Iterator#remove()
	 */
	public void remove()
	{
		iterator.remove();
	}
	
    @Override
    public String toString()
    {
        return "[BackupFileIterator.toString] bfCachedNext=" + cachedNext +
            " bfLastReturn=" + (lastReturned == null ? "null" : lastReturned.toString()) +
            " bClose=" + closed +
            " bfs=" + (archive == null ? "null" : archive.toString()) +
            " itr=" + (iterator == null ? "null" : iterator.toString()) +
            " ff=" + (filter == null ? "null" : filter.toString());
    }
}
