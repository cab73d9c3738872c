package com.ixdaria.obc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <b>Class implemented to decipher an input stream prior to processing by the
 * upstream processor.</b>
 * <p>
 */
public class XorInputStream extends FilterInputStream {
	private byte key = (byte)0x00AA;

	/**
	 * Create a new input stream for the given source stream.
	 *
	 * @param in The underlying input stream
	 */
	public XorInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Return un-ciphered next byte from the upstream stream.
	 *
	 * @return The byte read
	 */
	public final int read() throws IOException {
		final byte[] bytes = new byte[1];
		
		if (read(bytes, 0, 1) == -1) {
			return -1;
		} else {
			return (bytes[0] & 0xFF);
		}
	}

	/**
	 * Un-ciphers the data read into the given byte array.
	 *
	 * @param bytes The byte array to contain the data read in
	 * @return The number of bytes read
	 */
	public final int read(byte[] bytes) throws IOException {
		return read(bytes, 0, bytes.length);
	}

	/**
	 * Un-ciphers the data read into the given byte array.
	 *
	 * @param bytes The byte array to contain the data read in
	 * @param off   The offset index within the byte array for start of data
	 * @param len   The number of bytes to read
	 * @return The number of bytes read
	 */
	public final int read(byte[] bytes, int off, int len) throws IOException {
		final int count = super.read(bytes, off, len);
		
		applyXor(bytes, off, count);
		
		return count;
	}
	
	/**
	 * Un-ciphers the given buffer.
	 * 
	 * @param bytes The buffer to decipher
	 * @param off   The offset to start deciphering at
	 * @param len   The number of bytes to decipher
	 */
	private final void applyXor(final byte[] bytes, final int off, final int len) {
		for (int aLen = off + len, aOff = off; bytes != null && aOff < aLen && aOff < bytes.length; ++aOff) {
			bytes[aOff] = (byte)(bytes[aOff] ^ key);
			key = (byte)(key + 1);
		}
	}
}
