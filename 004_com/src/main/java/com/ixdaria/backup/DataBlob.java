/*
 * Named byte block exposing its name, contents and size.
 */
package com.ixdaria.backup;

public interface DataBlob {

	public String getName();

	public byte[] getBytes();

	public int getSize();
}
