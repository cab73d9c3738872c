package com.ixdaria.obc;

import java.util.Collection;

/**
 * Holds a collection of items together with their total size.
 */
public class ResultBatch
{

  private Collection items;

  private long totalSize;

  /**
   * The total size is stored as given and never checked against the items.
   */
  public ResultBatch(Collection items, long totalSize)
  {
    this.items = items;
    this.totalSize = totalSize;
  }

  /**
   * Returns the list of items.
   */
  public final Collection getItems()
  {
    return items;
  }

  /**
   * Returns the total size of the items.
   */
  public final long getTotalSize()
  {
    return totalSize;
  }
}
