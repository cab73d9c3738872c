/*
 * Declares a byte output target with single and ranged writes, an available count and a flush.
 */
package com.ixdaria.backup;

public abstract interface ByteSink
{

	public abstract void writeByte(byte byte0);

	public abstract int available();

	public abstract void writeBytes(byte[] abyte0, int i, int j);

	public abstract void flush();
}
