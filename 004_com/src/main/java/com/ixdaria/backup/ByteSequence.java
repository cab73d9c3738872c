/*
 * Comparable, cloneable byte content that can be read out and partly rewritten.
 */
package com.ixdaria.backup;

public interface ByteSequence extends Comparable, Cloneable {
   byte[] toBytes();

   int length();

   int updateRange(byte[] buffer, int offset, int length);

   Object clone();
}
