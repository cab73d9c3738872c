package com.ixdaria.backup;

import java.io.IOException;
import java.io.InputStream;

public class BackupFileInputStream extends InputStream {
	
    InputStream is;
        
    BackupSetIndex bsi;

    private Exception failure;

    /**
     * bsi is set before freezing so that close can unfreeze. Any failure is printed and kept,
     * leaving is null, so reads throw an IOException carrying it.
     */
    public BackupFileInputStream (BackupSetIndex bsi, String path, boolean encrypted) {
    	
    	try {
	    	this.bsi = bsi;
	    	
	        bsi.freezeCurrentIndex();

	        is = bsi.getFreezedInputStream(path, encrypted);
	        
    	} catch (Exception e) {
    		e.printStackTrace();
    		failure = e;
    	}
    }
                    
    @Override
    public int read() throws IOException {
		if (is == null) {
			if (failure != null) {
				throw new IOException(failure);
			}
			return -1;
		} else {
			return is.read();
		}
    }

    @Override
    public int read(byte[] buf, int ofs, int len) throws IOException {
		if (is == null) {
			if (failure != null) {
				throw new IOException(failure);
			}
			return -1;
		} else {
			return is.read(buf, ofs, len);
		}
    }
    
    @Override
    public void close() throws IOException {
    	
    	// The index is unfrozen first, and the underlying stream is closed even if that throws.
    	try{
            bsi.unfreezeCurrentIndex();	    		
    	} finally {
    		if (is != null) {
    			is.close();
    		}
    	}
    }   
}
