/*
 * Holds one checksummed region: a key supplied by the subclass, a 16-byte hash, the region's
 * offset and its size. Subclasses fix the key width and the binary record layout. Equality and
 * hashing go through the shared COMPARATOR, which orders by key, then hash bytes, then size, so
 * two pairs at different offsets can still be equal.
 */
package com.ixdaria.encryptedio;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Wraps a checksum and the file offset and size of the checksummed region.
 * 
 */
public abstract class ChecksumPair implements Serializable
{
	/**
	 * Every byte is Byte.MIN_VALUE, so no hash sorts lower under the comparator's signed
	 * byte-by-byte order.
	 */
	public final static byte[] MIN_HASH = new byte[] {
		Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, 
		Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, 
		Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, 
		Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE };
	
	public final static byte[] MAX_HASH = new byte[] {
		Byte.MAX_VALUE, Byte.MAX_VALUE, Byte.MAX_VALUE, Byte.MAX_VALUE, 
		Byte.MAX_VALUE, Byte.MAX_VALUE, Byte.MAX_VALUE, Byte.MAX_VALUE, 
		Byte.MAX_VALUE, Byte.MAX_VALUE, Byte.MAX_VALUE, Byte.MAX_VALUE, 
		Byte.MAX_VALUE, Byte.MAX_VALUE, Byte.MAX_VALUE, Byte.MAX_VALUE };
	
	public final static int HASH_LENGTH = MIN_HASH.length;
	
	/**
	 * Key 0 with offset and size -1; ChecksummingInputStream writes this pair before its first
	 * block record.
	 */
	public final static ChecksumPair MIN_PAIR = new IntChecksumPair(0, MIN_HASH, -1, -1);
	
  public static final Comparator COMPARATOR = new ChecksumPairComparator();
	
	/** checksum value, 16 byte long */
	byte[] hash;
	
	/** the file offset of the checksummed region */
	private long offset;
	
	/** the size of the checksummed region */
	int size;
	
	/**
	 * Constructs a <code>ChecksumPair</code> instance.
	 * 
	 * @param hash
	 * @param offset
	 * @param size
	 */
	public ChecksumPair(byte[] hash, long offset, int size)
	{
		this.hash = hash;
		this.offset = offset;
		this.size = size;
	}
	
	public abstract long getKey();
	
	public abstract void writeTo(DataOutputStream out) throws IOException; 
	
	public final byte[] getHash()
	{
		return hash;
	}
	
	/**
   * To set the hash
   * 
	 * @param hash
	 */
  public final void setHash(byte[] hash)
  {
    this.hash = hash;
  }
	
	public final long getOffset()
	{
		return offset;
	}
	
	public final int getSize()
	{
		return size;
	}
	
	public final void setSize(int newSize)
	{
		size = newSize;
	}
  
  @Override
  public final int hashCode()
  {
  	// Truncating the key to int matches the comparator, so any pairs it calls equal get the same
  	// hash code, including mixed int/long pairs compared on their low 32 bits.
  	return (int)this.getKey();
  }
  
  @Override
  public final boolean equals(Object o)
  {
    // A null or non-ChecksumPair argument throws a RuntimeException from COMPARATOR instead of
    // returning false.
    return COMPARATOR.compare(this, o) == 0;
  }
  
  public boolean keyEquals(ChecksumPair pair)
  {
    boolean isDiffKeyType = false;
    // Mixed key widths compare only the low 32 bits: a long key 0x100000005 equals an int key 5.
    if ((this instanceof IntChecksumPair) && (pair instanceof LongChecksumPair)) {
      isDiffKeyType = true;
    }
    else if ((this instanceof LongChecksumPair) && (pair instanceof IntChecksumPair)) {
      isDiffKeyType = true;
    }
    if (isDiffKeyType) {
      return ((int)this.getKey() == (int)pair.getKey());
    }
    else {
      return this.getKey() == pair.getKey();
    }
  }
	
}
