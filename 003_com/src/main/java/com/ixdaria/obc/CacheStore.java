package com.ixdaria.obc;

import java.util.Iterator;

/**
 * Store of DataFilter values looked up by ByteKey, with explicit open, close, flush, compact and
 * sync steps.
 */
public abstract interface CacheStore extends BlockDBFlags
{
  public abstract String getKey();
  
  public abstract boolean isEmpty();
  
  public abstract void open();
  
  public abstract void close();
  
  public abstract Iterator iterate(ByteKey paramByteKey1, ByteKey paramByteKey2, boolean paramBoolean);
  
  public abstract DataFilter get(ByteKey paramByteKey);
  
  public abstract void put(ByteKey paramByteKey, DataFilter paramDataFilter);
  
  /**
   * Swaps one stored filter for another by value rather than by key.
   */
  public abstract void replace(DataFilter paramDataFilter1, DataFilter paramDataFilter2);
  
  public abstract void remove(DataFilter paramDataFilter);
  
  public abstract void flush();
  
  public abstract void compact();
  
  public abstract void sync();
}
