/*
 * Output filter that writes through to the wrapped stream and, after each non-empty array write,
 * sets the tracker's limit to the byte count when the tracker says it should throttle.
 */
package com.ixdaria.obc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream
	extends FilterOutputStream 
{
	private ProgressTracker throttle;
	
	/**
	 * Constructor
	 */
	public ProgressOutputStream(OutputStream out, ProgressTracker throttle)
	{
		super(out);
		this.throttle = throttle;
	}
	
	/**
	 * Writes bytes to the underlying stream.
	 */
    public final void write(byte[] buf)
		throws IOException
	{
		// Sends the whole array through the three-argument write, so both array paths reach the
		// tracker.
		write(buf, 0, buf.length);
	}
	
    /**
     * Writes bytes to the underlying stream. 
     */
    public final void write(byte[] buf, int off, int len)
		throws IOException 
	{
		// FilterOutputStream writes the bytes one by one through write(int) before the tracker is
		// consulted; a zero-length write never reaches the tracker.
		super.write(buf, off, len);
		if (len == 0) return;
		
		if (throttle.shouldThrottle()) {
			throttle.setLimit(len);
		}
	}
}
