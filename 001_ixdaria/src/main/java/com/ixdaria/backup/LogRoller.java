package com.ixdaria.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps one spare log file open ahead of time so the owner never waits for a file to be created.
 */
class LogRoller implements Runnable {
	RollingLogQueue owner;
	
	String baseName;
	
	boolean running;
	
	long sequence;
	
	StringBuilder nameBuffer;
	
	public void run() {
		
		while ( running ) {
			
			synchronized ( owner.lock ) {
				
				// Wait for some activity on log file or until the timeout expires.
				try {
					owner.lock.wait( 5000 );
				} catch ( InterruptedException ignorable ) { }
				
				// Only one spare file is kept ready; while it is unclaimed, skip opening another
				// and go back to waiting.
				if ( owner.pendingCount > 0 ) continue;
				
			} // end of synchronized ( owner.lock )
			
			// No spare file is pending, so open the next one.
			sequence++;
			nameBuffer.append( baseName );
			nameBuffer.append( sequence );
			try {
				String fileName = nameBuffer.toString();
				// Clear the buffer right after use so the next name starts empty; base "log" with
				// sequence 0 gives "log1", then "log2".
				nameBuffer.setLength( 0 );
				FileOutputStream out = new FileOutputStream( fileName );
				
				// streams and fileNames are parallel lists, so add to both under the lock to keep
				// index i paired.
				synchronized ( owner.lock ) {
					owner.streams.add( out );
					owner.fileNames.add( fileName );
					owner.pendingCount++;
				}
			} catch ( IOException e ) {
				e.printStackTrace();
			}
			
		} // end of while ( running )
		
		// We are shutting down. Close and delete all unused log files.
		while ( owner.streams.size() > 0 ) {
			// Remove from the front of both lists together so each stream stays matched with its
			// file name.
			OutputStream out = (OutputStream) owner.streams.remove( 0 );
			try {
				out.close();
			} catch ( IOException ignorable ) { }
			String fileName = (String) owner.fileNames.remove( 0 );
			com.ixdaria.afc.util.FileOps.delete( new File( fileName ) );
		}
	}
}
