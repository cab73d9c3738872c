/*
 * Caches table rows by ByteKey in a LockMap whose capacity is set by the caller. Lookups, stores
 * and removals are only valid for tables whose hasIndex is true. A hit is returned as a RowSet
 * over the stored row. Hit and miss counts and log lines are produced only when debug is on.
 */
package com.ixdaria.obc;

import java.util.Comparator;
import java.util.Iterator;

class TableCache implements DebugFlags
{
	private static final Comparator rowComparator = new RowComparator ();

	/**
	 * Both counters change only when debug is on.
	 */
	private int hitCount = 0;

	private int missCount = 0;

	private LockMap index;

	private BdbIndex table;

	TableCache (int capacity, BdbIndex table)
	{
		this.index = new LockMap (capacity);

		this.table = table;
	}

	final Iterator getCachedRow (final ByteKey ibptkey)
	{
		// A lookup on a table without an index fails with a RuntimeException rather than returning
		// null.
		if (!table.hasIndex ()) 
		{
			throw new RuntimeException (
				"[TableCache.getCachedRow] bptree cannot be non-unique key table");
		}

		Row row = null;
		Row cachedRow = (Row) index.getAndTouch (ibptkey);

		if (debug) 
		{
			if (cachedRow != null) 
			{
                this.hitCount++;

                String str = 
                        new StringBuffer ()
                        .append (DateUtil.getTimestamp ())
                        .append ("[TableCache.getCachedRow][")
                        .append (this.table.getKey ())
                        .append ("]")
                        .append (" ibptkey='")
                        .append (ibptkey)
                        .append ("' Found")
                        .toString ();

                System.out.println (str);
			}
			else 
			{
                this.missCount++;

                String str = 
                        new StringBuffer ()
                        .append (DateUtil.getTimestamp ())
                        .append ("[TableCache.getCachedRow][")
                        .append (this.table.getKey ())
                        .append ("]")
                        .append (" ibptkey='")
                        .append (ibptkey)
                        .append ("' Missed")
                        .toString ();

                System.out.println (str);
			}
		}

		if (cachedRow != null) 
		{
                // The cached row itself is wrapped, not a copy.
                return new RowSet (this.table, cachedRow);
		}

		return null;
	}

	public final int putRow (final ByteKey ibkKey, final Row row)
	{
		// The row is cloned before the index check, so later changes to the caller's row do not
		// reach the cache. The clone is made even when nothing is stored.
		Row newRow = (Row) row.clone ();

		if (this.table.hasIndex ()) 
		{
                this.index.put (ibkKey, newRow);

                // 1 means the row was stored, and 0 means the table has no index and nothing was
                // stored.
                return 1;
		}

		return 0;
	}

	final void clearIndex ()
	{
		index.clear ();
	}

	final boolean removeRow (final ByteKey bkkKey, final Row targetRow)
	{
		if (this.table.hasIndex ()) 
		{
                return (this.index.remove (bkkKey) != null);
		}

		boolean deleted = false;

		// Without an index, the value under the key is read as a FileList, and only targetRow is
		// removed from it; the key stays in the map.
		FileList rowList = (FileList) this.index.getAndTouch (bkkKey);

		if (rowList != null) 
		{
                deleted = rowList.remove (targetRow);
		}

		return deleted;
	}

	/**
	 * Clears the same map as clearIndex.
	 */
	final void clearCache ()
	{
		index.clear ();
	}
}
