/*
 * Base for keys made of a byte array plus a number and an index, with subclasses supplying
 * serialization and a long sort value. Equality goes through the shared COMPARATOR, hashing
 * truncates the sort value, and sameValue compares sort values directly. MIN wraps MIN_KEY in an
 * IdentifiedBlock.
 */
package com.ixdaria.obc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

public abstract class BinaryKey
  implements Serializable
{
  public BinaryKey(byte[] bytes, long number, int index)
  {
    this.bytes = bytes;
    this.number = number;
    this.index = index;
  }

  public final byte[] getBytes()
  {
    // Returns the stored array itself, not a copy, so a caller's changes alter this key.
    return bytes;
  }

  public final void setBytes(byte[] bytes)
  {
    this.bytes = bytes;
  }

  public abstract void writeTo(DataOutputStream output)
    throws IOException;

  public abstract long getSortValue();

  public final long getNumber()
  {
    return number;
  }

  public final int getIndex()
  {
    return index;
  }

  public final void setIndex(int index)
  {
    this.index = index;
  }

  public final int hashCode()
  {
    // Casting the long sort value to int keeps only its low 32 bits. For example, sort values 5
    // and 0x100000005 hash alike.
    return (int)getSortValue();
  }

  public final boolean equals(Object other)
  {
    // Two keys are equal exactly when COMPARATOR returns 0 for them, so any change to
    // ChecksumPairComparator changes equals for every key.
    return COMPARATOR.compare(this, other) == 0;
  }

  public final boolean sameValue(BinaryKey other)
  {
    // Mixed block/pointer pairs are compared on the low 32 bits only
    boolean mixed = ((this instanceof IdentifiedBlock)) && ((other instanceof ChunkPointer)) || (((this instanceof ChunkPointer)) && ((other instanceof IdentifiedBlock)));
    if (mixed) {
      // Example: sort values 0x100000005 and 5 match here because both cast to int 5, while the
      // full comparison below would treat them as different.
      return (int)getSortValue() == (int)other.getSortValue();
    }
    return getSortValue() == other.getSortValue();
  }

  static final byte[] bytesOf(BinaryKey key)
  {
    return key.bytes;
  }

  static final int indexOf(BinaryKey key)
  {
    return key.index;
  }

  public static final byte[] MIN_KEY = { -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128 };

  public static final byte[] MAX_KEY = { 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127 };
  /**
   * Derived from MIN_KEY, so it changes whenever that array's length does.
   */
  public static final int KEY_LENGTH = MIN_KEY.length;
  public static final BinaryKey MIN = new IdentifiedBlock(0, MIN_KEY, -1L, -1);
  public static final Comparator COMPARATOR = new ChecksumPairComparator();
  private byte[] bytes;
  private long number;
  private int index;
}
