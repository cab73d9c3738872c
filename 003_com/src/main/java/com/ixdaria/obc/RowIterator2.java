/*
 * Walks the rows of a RowSet's backing TreeMap and writes the current key and cursor back into the
 * set on each next. The constructor chooses the range: open-ended when to is
 * BackupEngine.defaultEngine, at most the single entry equal to the start key when to is null,
 * start to to exclusive when the flag is set, and otherwise through to.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class RowIterator2 implements Iterator
{
	private Iterator entryIterator;
	private final RowSet table;

	public RowIterator2(RowSet table)
	{
		this.table = table;

		// Starting from current resumes where an earlier iteration left off; otherwise from is
		// used.
		ByteKey from = RowSet.getCurrent(table) != null ? RowSet.getCurrent(table) : RowSet.getFrom(table);
		TreeMap treeMap = RowSet.getTable(table).getRows();

		if (RowSet.getTo(table) == BackupEngine.defaultEngine)
		{
			// slice the set from the node
			entryIterator = subMapEntries(treeMap, from, null).iterator();
		}
		else if (RowSet.getTo(table) == null)
		{
			// yield exactly one object from node if it exists
			ArrayList results = new ArrayList(1);
			if (from != null)
			{
				// The first key at or above from is taken only when it equals from exactly.
				Iterator iter = treeMap.tailMap(from).entrySet().iterator();
				if (iter.hasNext())
				{
					Map.Entry next = (Map.Entry) iter.next();
					if (from.equals(next.getKey())) results.add(next);
				}
			}
			entryIterator = results.iterator();
		}
		else if (RowSet.isFlagSet(table))
		{
			// slice the set over from, to
			entryIterator = subMapEntries(treeMap, from, RowSet.getTo(table)).iterator();
		}
		else
		{
			// Example: keys A, B, C with to = B. tailMap(B) yields B then C; B equals to, so the
			// slice ends at successor C and includes B. If to were absent the slice ends at to; if
			// it were last it runs to the end.
			Iterator iter = treeMap.tailMap(RowSet.getTo(table)).keySet().iterator();
			if (!iter.hasNext())
			{
				// no successor.
				entryIterator = subMapEntries(treeMap, from, RowSet.getTo(table)).iterator();
			}
			else
			{
				Object firstNotTo = iter.next();
				if (!RowSet.getTo(table).equals(firstNotTo))
				{
					// no successor.
					entryIterator = subMapEntries(treeMap, from, RowSet.getTo(table)).iterator();
				}
				else
				{
					if (!iter.hasNext())
					{
						// first key is the end. exclusively slice from from to end
						entryIterator = subMapEntries(treeMap, from, null).iterator();
					}
					else
					{
						Object successor = iter.next();
						// slice the set from from to successor inclusively
						entryIterator = subMapEntries(treeMap, from, successor).iterator();
					}
				}
			}
		}

		// When current is still in the map, the constructor skips it so the next row returned
		// follows it.
		if (RowSet.getCurrent(table) != null && treeMap.containsKey(RowSet.getCurrent(table)))
		{
			if (this.hasNext()) this.next();
		}
	}

	public final boolean hasNext()
	{
		return entryIterator.hasNext();
	}

	public final Object next()
	{
		Map.Entry next = (Map.Entry) entryIterator.next();
		RowSet.setCurrent(table, (ByteKey) next.getKey());
		RowSet.setCursor(table, (Row) next.getValue());
		return RowSet.getCursor(table);
	}

	public final void remove()
	{
		if (DebugFlags.change || DebugFlags.info)
		{
			String message = DateUtil.getTimestamp() + "[RowIterator.Memory.remove] Deleting row='" + RowSet.getCursor(table) + "'";
			System.out.println(message);
		}

		// Removes through the map view, deleting the row from the RowSet's TreeMap itself.
		entryIterator.remove();
	}

	/**
	 * A null from starts at the first key and a null to runs to the end; subMap and headMap
	 * exclude to.
	 */
	private final Set subMapEntries(TreeMap treeMap, Object from, Object to)
	{
		if (from != null)
		{
			if (to != null)
			{
				return treeMap.subMap(from, to).entrySet();
			}
			else
			{
				return treeMap.tailMap(from).entrySet();
			}
		}

		if (to != null)
		{
			return treeMap.headMap(to).entrySet();
		}
		else
		{
			return treeMap.entrySet();
		}
	}
}
