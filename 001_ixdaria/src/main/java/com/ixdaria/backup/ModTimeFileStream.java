/*
 * Sends written bytes either to a caller-supplied mirror stream or, when there is none, to a local
 * file opened in append or truncate mode behind a 32 KiB buffer. When the BackupMonitor is enabled
 * and keepModTime is set, each local-file write passes a copy of its bytes to tracker.mirrorWrite.
 * close reports the file's length and modification time through tracker.setModifiedTime.
 */
package com.ixdaria.backup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class ModTimeFileStream extends OutputStream implements ByteSink {
	private OutputStream buffer = null;
	private OutputStream mirror = null;
	private BackupMonitor tracker;	// Keep track of operations performed on the files.
	private String fileName = null;
	private boolean closed = false;
	private boolean keepModTime = true;

	ModTimeFileStream( BackupMonitor tracker, String fileName,
						boolean appendMode, OutputStream mirror,
						boolean keepModTimeFlag ) throws FileNotFoundException
	{
		if ( debugEnabled )
			TraceLog.log( com.ixdaria.afc.util.DebugUtil.getPrefix() + Thread.currentThread().getName() + " Opening file " + fileName );

		this.tracker = tracker;
		this.fileName = fileName;
		this.mirror = mirror;

		// Only write to a local file when no mirror stream is given.
		if ( mirror == null ) {
			// With a mirror this buffer stays null, so write skips the tracker branch and close
			// reports a length of 0.
			buffer = new BufferedOutputStream( new FileOutputStream( fileName, appendMode ), 32*1024 );
		}
        
		keepModTime = keepModTimeFlag;
	}

	public void write( int b ) throws IOException {
		byte[] buf = new byte[ 1 ];
		buf[0] = (byte) b;
		write( buf, 0, buf.length );
	}
	public void write( byte[] b ) throws IOException {
		write( b, 0 , b.length );
	}
	public void write( byte[] b, int off, int len ) throws IOException {
		if ( mirror != null ) {
			mirror.write( b, off, len );
		}
		if ( buffer != null ) {
			buffer.write( b, off, len );

			if ( tracker.isEnabled() && keepModTime ) {
				// Copies exactly the written range to offset 0, so the tracker receives its own
				// bytes that later changes to b cannot alter.
				byte[] copy = new byte[ len ];
				System.arraycopy( b, off, copy, 0, len );
				tracker.mirrorWrite( mirror, fileName, copy, 0, len );
			}
		}
	}

    public void flush() throws IOException {
		if ( buffer != null ) {
			buffer.flush();
		}
		if ( mirror != null ) {
			mirror.flush();
		}
	}

	public synchronized void close() throws IOException {
		if ( debugEnabled )
			TraceLog.log( com.ixdaria.afc.util.DebugUtil.getPrefix() + Thread.currentThread().getName() + " Closing file " + fileName );

		// A second close returns here. closed is set in the finally block, so even a failed first
		// close counts as done.
		if ( closed ) return;

		long timestamp = System.currentTimeMillis();		// "timestamp" is the file modification time.
        long length = 0;

		try {

			if ( buffer != null ) {
				buffer.close();
				length = new File( fileName ).length();
			}

			if ( tracker.isEnabled() && keepModTime ) {
				// Takes the time from the file on disk, not from the clock. File.lastModified
				// returns 0 when the file does not exist.
				timestamp = new File( fileName ).lastModified();
				Date d = new Date( timestamp );
				if ( debugEnabled ) System.out.println( "Setting last modified time of file " +
                    fileName + " to " + d );
			}
		}
		finally {
			// Runs even when closing the buffer throws, so the tracker hears about the first close
			// in every case.
			tracker.setModifiedTime( fileName, timestamp, (byte) 0, length, mirror, keepModTime, "closing file: " + fileName );

			closed = true;
		}
	}

}
