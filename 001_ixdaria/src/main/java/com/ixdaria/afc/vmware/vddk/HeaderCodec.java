/*
 * Encodes and decodes a fixed-size disk header. The header is a key area of headerSize bytes
 * padded with '|', followed by a 4-byte little-endian payload length. encodeHeader writes both
 * parts from a DiskHeader. readHeader decodes the key through EntryCodec and allocates a payload
 * buffer of the stored length.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;

public class HeaderCodec
{
    // PRIVATE INSTANCE VARIABLES & CONSTANTS =======================================================================
    private static final int headerSize = "".length() + 10;

	// PRIVATE METHODS ==============================================================================================
	private static String decodeHeader(byte[] buffer) throws VddkException
	{
		if (buffer == null || buffer.length < headerSize)
		{
			// A null or short buffer gives a null header name rather than an exception.
			return null;
		}
		String paddedKey = StringUtil.trimTrailing(new String(buffer), "");
		if (!EntryCodec.isValid(paddedKey))
		{	// Not a vddk file
			throw new VddkException("File is corrupted (VDDK)");
		}
		else
		{	
	        return EntryCodec.getName(paddedKey);	        
        }
	}
	
	private static int readInt(byte[] buffer, int offset)
	{
		if (buffer == null || buffer.length < 4)
		{
			return 0;
		}
		int ret = 0;
	   	for (int i = 0; i < 4; i++) 
	   	{
	   		// The value is little-endian: byte i is shifted left by 8*i, so the bytes 0x10, 0x02,
	   		// 0, 0 read as 0x0210, which is 528.
	   		ret += (buffer[i + offset] & 0xff) << (8 * i);
	   	}
	    return ret; 	
	}
	
	private static void writePaddedKey(String key, byte[] buffer)
	{		
		String paddedKey = EntryCodec.asString(key);	
		while (paddedKey.length() < headerSize)
        {	
        	paddedKey += "|";
        }				    
        // Write padded key
		byte[] paddedKeyBytes = paddedKey.getBytes();
		// Exactly headerSize bytes are copied, so a key longer than that is cut off.
		System.arraycopy(paddedKeyBytes, 0, buffer, 0, headerSize);									
	}
		
	private static void writeInt(int n,	byte[] buffer, int offset)
	{
	    for (int i = 0; i < 4; i++) 
	    {
	     	buffer[i + offset] = (byte) ((n >> (8 * i)) & 0xff); 
	    }	
	}

	// PUBLIC METHODS ===============================================================================================
	public static int getHeaderLength()
	{
		return headerSize + 4;
	}
	
	public static byte[] newHeaderBuffer()
	{
		return new byte[getHeaderLength()];	
	}
	
	static DiskHeader readHeader(byte[] buffer) throws VddkException
	{
		DiskHeader ret = new DiskHeader();
		String header = decodeHeader(buffer);
		ret.header = header;
		int size = readInt(buffer, headerSize);
		// A length of zero or less leaves data null, so callers must check data before reading a
		// payload.
		if (size > 0)
		{	// create buffer to hold the content
			ret.data = new byte[size];
		}		
		return ret;	
	}	
	
	static byte[] encodeHeader(DiskHeader header)
	{
		byte[] buffer = newHeaderBuffer();		
		// Write padded key
		writePaddedKey(header.header, buffer);
		// Write length
		int length = (header.data != null) ? header.data.length : 0;
		writeInt(length, buffer, headerSize);		
		return buffer;
	}
}
