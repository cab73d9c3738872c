/*
 * Keeps a 32-bit key and writes each pair as a 32-byte record: 4-byte key, 16-byte hash, 8-byte
 * offset, 4-byte size.
 */
package com.ixdaria.encryptedio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Wraps a checksum and the file offset and size of the checksummed region.
 * 
 */
public class IntChecksumPair extends ChecksumPair
{
	private int key;
	
	public IntChecksumPair(int key, byte[] hash, long offset, int size) 
	{
		super(hash, offset, size);
		this.key = key;
	}
	
	public final long getKey()
	{
		return (long)key;
	}
	
	public void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(this.key);
		out.write(getHash());
		out.writeLong(getOffset());
		out.writeInt(getSize());
	}
	
	/**
	 * Reads the fields in the order writeTo writes them; a short stream makes readInt or readFully
	 * throw EOFException.
	 */
	public static ChecksumPair readFrom(DataInputStream in) throws IOException
	{
		int key = in.readInt();
		byte[] hash = new byte[ChecksumPair.HASH_LENGTH];
		in.readFully(hash);
		long offset = in.readLong();
		int size = in.readInt();
		
		return new IntChecksumPair(key, hash, offset, size);
	}
	
}
