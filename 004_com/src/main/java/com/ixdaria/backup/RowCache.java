/*
 * Caches rows by key for one block database table in a cache of the given size. Lookups and puts
 * apply only to tables with a unique index, and hits and misses are counted and printed only when
 * the database debug flag is set. Removal also covers non-unique tables and is reached from
 * outside through the static removeRowFrom.
 */
package com.ixdaria.backup;

import java.util.Iterator;

class RowCache
{
	private int hitCount;
    private int missCount;
    private AbstractLinkedMap cache;
    private final BlockDatabase table;
    
    public RowCache(BlockDatabase table, int size)
    {
    	this.table = table;
        hitCount = 0;
        missCount = 0;
        cache = new LruNodeCache(size);
    }
    
    public final Iterator getCachedRow( ByteSequence key)
	{
		// A table with a non-unique index is rejected with an exception, not treated as a miss.
		if(!BlockDatabase.getIndex(table).isUnique())
		    throw new RuntimeException("[BlockDB.TableCache.getCachedRow] bptree cannot be non-unique key table");
		DataStream value = null;
		value = (DataStream)cache.get(key);
		// The counters change only in debug mode, so they stay at zero otherwise.
		if(BlockDatabase.DEBUG)
		{
		    if(value != null)
		    {
		        hitCount++;
		        String msg = (new StringBuffer()).append(DateUtil.timestamp()).append("[BlockDB.TableCache.getCachedRow][").append(BlockDatabase.getName(table)).append("]").append(" ibptkey='").append(key).append("' Found").toString();
		        System.out.println(msg);
		    } else
		    {
		        missCount++;
		        String msg = (new StringBuffer()).append(DateUtil.timestamp()).append("[BlockDB.TableCache.getCachedRow][").append(BlockDatabase.getName(table)).append("]").append(" ibptkey='").append(key).append("' Missed").toString();
		        System.out.println(msg);
		    }
		}
		// A hit is wrapped as a one-row iterator; a miss returns null rather than an empty
		// iterator.
		return value == null ? null : (Iterator) new SingleRowIterator(table, value);
	}
    
    public final int putCachedRow(ByteSequence key, DataStream value)
	{
		// The object stored is what value.clone() returns, not the caller's object. The method
		// returns 1 when the row is stored and 0 for a non-unique table, where nothing is cached.
		DataStream data = (DataStream)value.clone();
		if(BlockDatabase.getIndex(table).isUnique())
		{
			cache.put(key, data);
			return 1;
		} else
		{
			return 0;
		}
	}
    
    public final void clearCache()
	{
		cache.clear();
	}
    
    private final void removeCachedRow(ByteSequence key, DataStream value)
	{
		if(BlockDatabase.getIndex(table).isUnique())
		{
		    cache.remove(key);
		} else {
			// For a non-unique table the entry under a key is taken as a SortedList, and only the
			// given row is removed from it.
			SortedList sortedList = (SortedList)cache.get(key);
		    if(sortedList != null)
		        sortedList.remove(value);
		}
	}
    
    static final void removeRowFrom(RowCache rowCache, ByteSequence key, DataStream value)
	{
		rowCache.removeCachedRow(key, value);
	}
}
