/*
 * Contract for a store of DataFilter entries keyed by ByteKey, with an open and close lifecycle,
 * lookup, insert, replace and remove operations, range iteration, and flush, compact and sync
 * operations.
 */
package com.ixdaria.obc;

import java.util.Iterator;

public abstract interface CacheStore extends BlockDBFlags
{
  public abstract String getKey();
  
  public abstract boolean isEmpty();
  
  public abstract void open();
  
  public abstract void close();
  
  /**
   * The flag decides whether an entry whose key equals maxKey is left out of the range.
   */
  public abstract Iterator iterate(ByteKey minKey, ByteKey maxKey, boolean excludeSameMaxKey);
  
  public abstract DataFilter get(ByteKey key);
  
  public abstract void put(ByteKey key, DataFilter filter);
  
  public abstract void replace(DataFilter oldFilter, DataFilter newFilter);
  
  public abstract void remove(DataFilter filter);
  
  public abstract void flush();
  
  public abstract void compact();
  
  public abstract void sync();
}
