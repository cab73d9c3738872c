/*
 * Encodes each written byte by XOR with a key byte that starts at 0xAA and rises by one per byte,
 * so output can be decoded only by reading it from the start with a key that advances in step.
 */
package com.ixdaria.encryptedio;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncodingOutputStream extends FilterOutputStream
{
	private byte cipherState = (byte)0xAA;

	public EncodingOutputStream(OutputStream out){super(out);}

	public void write(int b) throws IOException
	{
		byte[] b2 = new byte[1];
		b2[0] = (byte)b;
		write(b2);
	}

	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		byte[] newBuf = new byte[len];
		// Encoding a copy leaves the caller's array unchanged.
		System.arraycopy(b, off, newBuf, 0, len);  
		encode(newBuf, 0, len);	
		out.write(newBuf, 0, len);		
	}

	private void encode( byte data[], int start, int len )
	{
		for( int i = start; (data!=null && i < start + len && i < data.length); i++)
		{
			data[i] = (byte) (data[i] ^ cipherState);  //encode with XOR against a running key byte
			cipherState++;
		}
	}

}
