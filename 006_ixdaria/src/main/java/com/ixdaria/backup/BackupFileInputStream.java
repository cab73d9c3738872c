package com.ixdaria.backup;

import java.io.IOException;
import java.io.InputStream;

public class BackupFileInputStream extends InputStream {
	
    InputStream is;
        
    BackupSetIndex bsi;

    /**
     * bsi is set before freezing so that close can unfreeze. Any failure is printed and swallowed,
     * leaving is null, so reads return -1 as at end of stream.
     */
    public BackupFileInputStream (BackupSetIndex bsi, String path, boolean encrypted) {
    	
    	try {
	    	this.bsi = bsi;
	    	
	        bsi.freezeCurrentIndex();

	        is = bsi.getFreezedInputStream(path, encrypted);
	        
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
                    
    @Override
    public int read() throws IOException {
		if (is == null) {
			return -1;
		} else {
			return is.read();
		}
    }

    @Override
    public int read(byte[] buf, int ofs, int len) throws IOException {
		if (is == null) {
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
