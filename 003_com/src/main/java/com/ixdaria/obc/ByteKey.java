/*
 * Contract for byte-sequence keys that can be compared, cloned and copied into arrays.
 */
package com.ixdaria.obc;

public abstract interface ByteKey extends Comparable, Cloneable {

	public abstract byte[] getBytes2();

	public abstract int getLength();

	public abstract int copyInto(byte[] dst, int start, int len);

	public abstract Object clone();
}
