package com.ixdaria.obc;

import java.util.Iterator;

/**
 * <b>Database Iteration</b>
 * 
 * This class implements an iterator over the rows of a database table between a given start row
 * and end row, in the given iteration direction. Entries that link to further entries are followed
 * before the next row is fetched from the underlying table iterator.
 */
class BlockDbRowIterator implements Iterator
{
    /** Key of the previous row that was in the fetch buffer */
    private RowKey previousKey;

    /** Row that was last retrieved from the iterator */
    private Row currentRow;

    /** Table Iterator for retrieving */
    private Iterator rowIterator;

    /** Entry of the row that was last retrieved from the iterator */
    private BlockEntry currentEntry;

    /** Version info for the current entry */
    private EntryVersion currentVersion;

    /** Database that the iterator belongs to */
    private final BlockDbTable db;

    /**
     * Creates a new database iteration object based on a given database, start row, end row and
     * iteration direction. The iterator will iterate the rows of the database table between the
     * given start row and end row, depending on the direction of the iteration.
     * 
     * @param aDb
     *            Database the iterator will iterate on
     * @param startKey
     *            Key that specifies the start row of the iteration
     * @param endKey
     *            Key that specifies the end row of the iteration
     * @param ascending
     *            <code>true</code> if iterator should iterate the rows in ascending order
     */
    public BlockDbRowIterator(BlockDbTable aDb, RowKey startKey, RowKey endKey, boolean ascending)
    {
        db = aDb;

        // No row has been fetched yet. previousKey stays null until the first next() takes a row
        // from rowIterator.
        previousKey = null;

        db.updateAccessTime();

        // The range and direction are fixed here. The table iterator is created once and never
        // replaced.
        rowIterator = BlockDbTable.getTable(aDb).iterateRows(startKey, endKey, ascending);
    }

    /**
     * @see java.util.Iterator#hasNext
     */
    public final boolean hasNext()
    {
        // Locks the same db object as next() and remove(), so these calls never interleave with
        // each other.
        synchronized (db)
        {

            boolean hasNext = false;
            db.updateAccessTime();

            // More elements remain if the table has more rows or the current entry chains to
            // another entry. A next offset of -1 ends a chain.
            hasNext = rowIterator.hasNext();

            // Check if there are no more rows in the fetch buffer
            if (!hasNext)
            {
                // Check If the current entry stores information on more linked row
                if (currentEntry != null && currentEntry.getNextOffset() != -1l)
                {
                    hasNext = true;
                }
            }

            return hasNext;
        }
    }

    /**
     * If current row is last rows in fetched block, fetch more rows
     * 
     * @see java.util.Iterator#next
     */
    public final Object next()
    {
        // hasNext() runs again inside this block. Java monitors are reentrant, so holding the lock
        // on db here cannot deadlock.
        synchronized (db)
        {

            db.updateAccessTime();
            long t = 0;

            if (BlockDbTable.isPerformanceEnabled())
            {
                t = System.currentTimeMillis();
            } // if

            try
            {
                // Stop if there are no more rows
                if (!hasNext())
                {
                    // Set current row to null and return
                    currentRow = null;
                    // Past the end this returns null instead of throwing NoSuchElementException.
                    // Clearing currentRow makes a following remove() delete nothing.
                    return null;
                } // if

                // A pending chain is finished before the table iterator advances. Chained entries
                // reuse the key and version of the row that started the chain, so previousKey and
                // currentVersion change only when a fresh row is taken.
                long offset = -1l;
                // Check if the previous entry stores information on more linked entries
                if (currentEntry != null && (offset = currentEntry.getNextOffset()) != -1l)
                {
                    // Update current entry with linked entry
                    currentEntry = BlockDbTable.getTable(db).readEntry(offset, currentVersion, previousKey);
                } // if
                // Fetch the next row
                else

                {
                    // Process the next row
                    currentEntry = (BlockEntry) rowIterator.next();

                    // Update the previous key
                    previousKey = currentEntry.getKey();
                    // Kept so that later chained entries are read with this same version.
                    currentVersion = currentEntry.getVersion();
                }

                // Extract the row from the entry
                currentRow = currentEntry.getRow();

                // Update the index before returning the row
                if (BlockDbTable.getTable(db).isIndexed())
                {
                    // The index is updated under the head row's key, even for chained entries.
                    BlockDbTable.getIndex(db).update(previousKey, currentRow);
                }
                if (BlockDbTable.isDebugEnabled())
                {
                    System.out.println(
                            DateFormatter.getTimestamp() + "[BlockDB.RowIterator.next][" +
                                    BlockDbTable.getFilePath(db) + "]" + " Returning row='" +
                                    currentRow + "'");
                } // if
                // Return the row
                return currentRow;

            }

            catch (Throwable e)
            {
                // Rethrow the exception
                RuntimeException re = new RuntimeException(
                        "[BlockDB.RowIterator.next] Unknown error. Caused by '" + e.getMessage() +
                                "'",
                        e);
                // Every Throwable, Errors included, leaves as a RuntimeException with the original
                // as its cause. The trace is printed only when info logging is on.
                if (BlockDbTable.isInfoEnabled())
                {
                    re.printStackTrace();
                } // if
                throw re;
            } // try - catch - finally
            finally
            {
                // t stays 0 unless performance logging was on at entry. This line also prints when
                // next() throws, and then shows the last currentRow.
                if (BlockDbTable.isPerformanceEnabled())
                {
                    long t0 = System.currentTimeMillis() - t;
                    System.out.println(DateFormatter.getTimestamp() + "[BlockDB.RowIterator.next][" +
                            BlockDbTable.getFilePath(db) + "]" + " Returned row='" + currentRow +
                            "' (" + t0 + "ms used)");
                } // if
            } // finally
        }
    }

    /**
     * @see java.util.Iterator#remove
     */
    public final void remove()
    {

        // Logged before the lock is taken.
        if (BlockDbTable.isInfoEnabled())
        {
            System.out.println(DateFormatter.getTimestamp() + "[BlockDB.RowIterator.remove][" +
                    BlockDbTable.getFilePath(db) + "]" + " Deleting row='" + currentRow + "'");
        } // if
          // Perform an exclusive lock on the database

        synchronized (db)
        {

            // Update the access time for the database
            db.updateAccessTime();
            long t = 0;

            if (BlockDbTable.isPerformanceEnabled())
            {
                t = System.currentTimeMillis();
            } // if

            try
            {
                // Delete the current row
                if (currentRow != null)
                {
                    // Deletes the row last returned by next(). Nothing is deleted before the first
                    // next() or after next() returned null. The iteration position does not
                    // change.
                    db.deleteRow(currentRow);
                }

            }

            catch (Throwable e)
            {
                // Rethrow the exception
                RuntimeException re = new RuntimeException(
                        "[BlockDB.RowIterator.remove] Unknown exception. Caused by '" +
                                e.getMessage() + "'",
                        e);
                if (BlockDbTable.isInfoEnabled())
                {
                    re.printStackTrace();
                } // if
                throw re;
            } // try - catch - finally
            finally
            {
                if (BlockDbTable.isPerformanceEnabled())
                {
                    long t0 = System.currentTimeMillis() - t;
                    System.out.println(DateFormatter.getTimestamp() + "[BlockDB.RowIterator.remove][" +
                            BlockDbTable.getFilePath(db) + "]" + " Deleted row='" + currentRow +
                            "' (" + t0 + "ms used)");
                } // if
            } // finally
        }
    }
}
