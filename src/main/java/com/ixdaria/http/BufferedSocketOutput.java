package com.ixdaria.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers a request on its way to the socket and counts the bytes taken, so that a Throttle can
 * tell a stalled write from a slow one.
 */
class BufferedSocketOutput extends BufferedOutputStream {
	
	private volatile long count = 0;
	
	BufferedSocketOutput(OutputStream out, int size) {
		
		super(out, size);
	}
	
	@Override
	public synchronized void write(int b) throws IOException {
		
		super.write(b);
		count++;
	}
	
	/**
	 * Writes at most one buffer at a time, so a long array counts as progress while it goes out.
	 */
	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		
		while (len > 0) {
			
			int n = Math.min(len, buf.length);
			super.write(b, off, n);
			count += n;
			off += n;
			len -= n;
		}
	}
	
	long getCount() {
		
		return count;
	}
	
	/**
	 * Closes the socket stream without flushing. A write blocked on it in another thread then
	 * fails.
	 */
	void abort() {
		
		try {
			out.close();
		}
		catch (IOException ioe) {
			
			// ignored
		}
	}
}
