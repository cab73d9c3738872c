/*
 * Immutable pairing of a RandomAccessStore with a one-byte type tag, exposed through getters.
 */
package com.ixdaria.obc;

public class BrafQueueEntry
{
  private RandomAccessStore braf;
  private byte type;

  public BrafQueueEntry(RandomAccessStore braf, byte type)
  {
    this.braf = braf;
    this.type = type;
  }

  public final byte getType()
  {
    return this.type;
  }

  public final RandomAccessStore getBraf()
  {
    return this.braf;
  }

  public final String toString()
  {
    // Needs a braf whose getFile() is non-null, or building this text throws NullPointerException.
    return new StringBuffer().append("[BrafQueueEntry braf='").append(this.braf.getFile().getPath()).append("' byType=").append(this.type).append("]").toString();
  }
}
