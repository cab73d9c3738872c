package com.ixdaria.obc;

import org.bouncycastle.crypto.digests.SHA1Digest;

import java.util.Random;

/**
 * An implementation of <code>Random</code> that uses a SHA-1 digest to generate pseudo-random numbers.
 */
public class DigestRandom extends Random
{
 /**
  * Shared instance created at class load, so it is seeded from the clock at that moment.
  */
 private static DigestRandom defaultInstance = new DigestRandom();
 private long counter = 1L;
 private SHA1Digest digest = new SHA1Digest();
 private byte[] digestBuffer = new byte[digest.getDigestSize()];
 private byte[] intBuffer = new byte[4];
 private byte[] longBuffer = new byte[8];

 /**
  * Seeds the random number generator with the system time in milliseconds.
  */
 public DigestRandom()
 {
  // Random's constructor calls setSeed before this class's fields are set up; passing zero keeps
  // that call a no-op.
  super(0L);
  setSeed(System.currentTimeMillis());
 }

 /**
  * Add seed material to the pseudo-random number generator.
  *
  * @param inSeed The seed material to add to the random number generator.
  */
 public final void addSeedMaterial(byte[] inSeed)
 {
  digest.update(inSeed, 0, inSeed.length);
 }

 /**
  * Fill the given array with random bytes.
  *
  * @param inBuffer The array to fill with random bytes.
  */
 public final void nextBytes(byte[] inBuffer)
 {
  int bufferIndex = 0;
  int started = 0;
  // doFinal also resets the digest, so the first output block is the hash of all seed material
  // added since the last call.
  digest.doFinal(digestBuffer, 0);
  for (int i = 0; i != inBuffer.length; i++)
  {
   if (started == 0 || bufferIndex == digestBuffer.length)
   {
    if (started != 0)
    {
     // Each further 20-byte block hashes the counter and the previous block.
     byte[] longBytes = longToBytes(counter++);
      digest.update(longBytes, 0, longBytes.length);
      digest.update(digestBuffer, 0, digestBuffer.length);
      digest.doFinal(digestBuffer, 0);
    }
    started = 1;

    bufferIndex = 0;
   }

   inBuffer[i] = digestBuffer[bufferIndex++];
  }
  // The counter and last block are fed back in but not finalized, so the next call starts from a
  // different state.
  byte[] longBytes = longToBytes(counter++);
   digest.update(longBytes, 0, longBytes.length);
   digest.update(digestBuffer, 0, digestBuffer.length);
 }

 /**
  * Set the seed material.
  *
  * @param inSeed The seed material.
  */
 public final void setSeed(long inSeed)
 {
  // Zero is ignored, which is what keeps the call made from Random's constructor away from the
  // digest.
  if (inSeed != 0L)
   addSeedMaterial(longToBytes(inSeed));
 }

 /**
  * Generates a random number.
  *
  * @return A random number covering the whole int range.
  */
 public final int nextInt()
 {
  nextBytes(intBuffer);

  int rv = 0;
  for (int i = 0; i < 4; i++)
   rv = (rv << 8) + (intBuffer[i] & 0xff);

  return rv;
 }

 protected final int next(int numBits)
 {
  // Rounds up to whole bytes, e.g. 20 bits reads 3 bytes and masks the result to its low 20 bits.
  int numBytes = (numBits+7)/8;
  byte[] b = new byte[numBytes];
  nextBytes(b);
  int next = 0;
  for (int i = 0; i < numBytes; i++)
    next = (next << 8) + (b[i] & 0xFF);
  return numBits >= 32 ? next : next & ((1 << numBits) - 1);
 }

 private final byte[] longToBytes(long val)
 {
  for (int i = 0; i != 8; i++)
  {
   // Little-endian: byte 0 holds the lowest 8 bits. The shared buffer is overwritten on every
   // call.
   longBuffer[i] = (byte)(val >>> (8 * i));
  }

  return longBuffer;
 }
}
