package com.ixdaria.encryptedio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecodingInputStream extends FilterInputStream
{
	private byte cipherState = (byte)0xAA;
	
	public DecodingInputStream(InputStream in){super(in);}

	public int read() throws IOException
	{
		byte[] b = new byte[1];
		if( read(b, 0, 1) == -1 )
			return -1;
		else
			return b[0] & 0xff;
	}

	public int read(byte[] b) throws IOException{return read(b, 0, b.length);}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int result = super.read(b, off, len);

		//This step call is just meant to decode what has been read.
		decode(b, off, result);	

		return result;
	}

	private void decode( byte data[], int start, int len )
	{
		for( int i = start; (data!=null && i < start + len && i < data.length); i++)
		{
			data[i] = (byte) (data[i] ^ cipherState);  //decode with XOR against a running key byte
			cipherState++;
		}
	}

	public long skip(long len) throws IOException 
	{
		int BUF_SIZE = 0x1000; // 4K
		byte[] buf = new byte[BUF_SIZE];
		long result = 0;
		int read;

		// read in buf of data at one time
		while(len > 0 && (read = read(buf, 0, (int)Math.min(len, BUF_SIZE)))!= -1)
		{
			result += read;
			len -= read;
		}
		return result;
	}
}
