/*
 * Random whose output comes from SHA-1 digest state. Seeds are fed into the digest, and each
 * nextBytes call finishes the digest and then feeds a counter and the last hash back in, so the
 * next call differs.
 */
package com.ixdaria.obc;

import org.bouncycastle.crypto.digests.SHA1Digest;

import java.util.Random;

public class Sha1Random
  extends Random
{
  private static Sha1Random instance = new Sha1Random();
  private long counter = 1L;
  private SHA1Digest digest = new SHA1Digest();
  private byte[] hash = new byte[digest.getDigestSize()];
  private byte[] intBytes = new byte[4];
  private byte[] longBytes = new byte[8];
  
  public Sha1Random()
  {
    // Random's constructor passes this zero to the overridden setSeed before the fields are set
    // up; setSeed ignores zero, so only the time seed reaches the digest.
    super(0L);
    setSeed(System.currentTimeMillis());
  }
  
  public final void update(byte[] seed)
  {
    digest.update(seed, 0, seed.length);
  }
  
  public final void nextBytes(byte[] buf)
  {
    int off = 0;
    
    digest.doFinal(hash, 0);
    for (int i = 0; i != buf.length; i++)
    {
      // Once every hash byte is used, the counter and the old hash are digested into a fresh
      // block.
      if (off == hash.length)
      {
        byte[] counterAsBytes = longToBytes(counter++);
        digest.update(counterAsBytes, 0, counterAsBytes.length);
        digest.update(hash, 0, hash.length);
        digest.doFinal(hash, 0);
        off = 0;
      }
      buf[i] = hash[(off++)];
    }
    byte[] counterAsBytes = longToBytes(counter++);
    digest.update(counterAsBytes, 0, counterAsBytes.length);
    digest.update(hash, 0, hash.length);
  }
  
  public final void setSeed(long seed)
  {
    if (seed != 0L) {
      update(longToBytes(seed));
    }
  }
  
  public final int nextInt()
  {
    nextBytes(intBytes);
    int result = 0;
    for (int i = 0; i < 4; i++) {
      result = (result << 8) + (intBytes[i] & 0xFF);
    }
    return result;
  }
  
  protected final int next(int numBits)
  {
    int size = (numBits + 7) / 8;
    byte[] bytes = new byte[size];
    nextBytes(bytes);
    int result = 0;
    for (int i = 0; i < size; i++) {
      result = (result << 8) + (bytes[i] & 0xFF);
    }
    // For example, numBits 31 reads 4 bytes and keeps the low 31 bits.
    return (int)(result & ((1L << numBits) - 1));
  }
  
  private final byte[] longToBytes(long seed)
  {
    for (int i = 0; i != 8; i++)
    {
      // Bytes are written little-endian into a shared buffer that the next call overwrites.
      longBytes[i] = ((byte)(int)(seed >>> 8 * i));
    }
    return longBytes;
  }
}
