/*
 * Log entry with type code 2 that carries only the base timestamp, save point and path. Replaying
 * it through transform logs the path, drops any cached stream the parent holds for it, deletes the
 * file and yields null.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;

/**
	Log entry indicating that a file is to be deleted.
 */
class FileDeleteUnit extends LogEntry {
	public FileDeleteUnit(long timestamp, long savePoint, String path){
		super(timestamp, savePoint, path);
	}

	final byte getTypeCode(){ return 2; }

    final Object transform(Object input){
        String path = getPath();
        if(parent != null) path = parent.formatLogMessage(path);
        parent.log("Deleting file '"+path+"'");

        // The cached stream is looked up under the formatted path, and it is removed before the
        // file is deleted.
        if (parent != null && parent.getCachedStream(path) != null) // hasn't been closed yet
        	parent.removeCachedStream(path);

		File f = new File(path);
		f.delete();
		return null;
    }

    final void writeEntry(BlockRandomAccessFile logStream)
	throws IOException {
		super.writeEntry(logStream);
	}

    /**
     * The body stays empty because writeEntry only writes the base fields.
     */
    protected final void readBody(BlockRandomAccessFile logStream) { ; }

}
