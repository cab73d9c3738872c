/*
 * Specialises RemoteBdb so that the index is built from, and read through, a FileStreamSource
 * instead of a remote stream. rebuildBdb walks every folder depth-first by opening a backup
 * iterator per folder, commits the source's index, then calls downloadBdb; progress messages go
 * out before and after, and the closing message is sent even when the rebuild fails. When the
 * localCopy flag is set, the rebuild message and every formatted event get a local-copy label
 * prepended.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FilterEvent;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupFileIterator2;
import com.ixdaria.backup.BackupFileSetValidator;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupSetException;
import com.ixdaria.backup.FinishableIterator;
import com.ixdaria.backup.IndexInterruptedException;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class LocalBackupBdb extends RemoteBdb
{
	
    /**
     * A missing property yields null, and equalsIgnoreCase(null) is false, so debug printing is
     * off unless the property is set to "true" in any letter case.
     */
    private final static boolean printDebugOutput 
						    = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.file.LocalBackupBDB.printout"));
	
	/**
	 * Absolute path of the source's index file, captured once at construction.
	 */
	private String bdbFilePath;
	
    /**
     * When true, rebuild messages and formatted events get the local-copy label in front.
     */
    private boolean localCopy = false;
    
    public LocalBackupBdb(FileStreamSource nodeFilter, AppContext core, BackupSet backupSource, String bdbFile, 
                          BackupSetEvent backupSetEvent, boolean localCopy) {
    	
    	super(core, backupSource, bdbFile, backupSetEvent);
    	
    	// nodeFilter must be non-null, because the next statement dereferences it to find the
    	// index file.
    	this.nodeFilter = nodeFilter;		
		
		this.bdbFilePath = nodeFilter.getIndexFile().getAbsolutePath();
		
    	this.localCopy = localCopy;				
    }
    
    /**
     * Returns the same prefix whether or not localCopy is set.
     */
    protected String getFilePrefix() {

    	return "LocalCopy";
    }
    
    public String toString()	
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("[LocalBackupBDB] BDB Filename: ").append(bdbFile.getName());
    	return sb.toString();
    }

    protected void rebuildBdb() throws IOException {
				
    	if(printDebugOutput) System.out.println(toString() + " ReBuild BDB");
    	
    	// The message is built once here and reused: the local-copy label is added first, and the
    	// finally block later appends the completion text to this same string.
    	String localRebuildIndex = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", obcRes.getMessage("BS_REBUILD_INDEX"));
        if(localCopy) {
        	localRebuildIndex = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), localRebuildIndex);
        }
        
        backupSetEvent.fireLogInfoEvent(localRebuildIndex);
        BackupLogEvent logIndexEvent = new BackupLogEvent();
        logIndexEvent.message = localRebuildIndex;
        logIndexEvent.detail = "";
        logIndexEvent.code = -1;
        
        backupSetEvent.fireLogBackupEvent(logIndexEvent);
        backupSetEvent.fireLogLocalInfoEvent(localRebuildIndex);
        
        // Order matters: folders are walked first so their entries reach the index, the index is
        // committed, and only then is it downloaded; rebuildCount is incremented only when all
        // three steps succeed.
        try {   			
			
        	rebuildFolder("");
        	nodeFilter.commitIndex();
			
            downloadBdb();
            rebuildCount++;
        }
        finally {	
        	// The completion message goes out even when the rebuild throws, so log readers see it
        	// in both cases.
        	if(printDebugOutput) System.out.println(toString() + " ReBuild BDB Finish");	        	
        	localRebuildIndex = obcRes.getMessage("BS_GENERAL_MSG", localRebuildIndex, obcRes.getMessage("BS_COMPLETE"));
        	backupSetEvent.fireLogInfoEvent(localRebuildIndex);
        	backupSetEvent.fireLogLocalInfoEvent(localRebuildIndex);
        }
	}
	
	// walks every folder below the given one so that its entries are read into the index
	private void rebuildFolder(String parentFolder) throws BackupSetException{
		
		// Recursion depth equals the folder nesting depth; the root call passes an empty path.
		FinishableIterator bfIter = openBackupIterator(parentFolder);

		try {
		while(bfIter.hasNext()) {
			
			BackupFile file = (BackupFile)bfIter.next();
			
			if(file.isDirectory())
				rebuildFolder(file.getPath());
		}		
		}
		finally {
			// Each iterator is finished here, so one opened by an outer call is still closed when
			// a nested call throws.
			bfIter.finish();
		}
	}	
	
    /**
     * Returns null for a new index, because there is nothing yet to read; otherwise it buffers the
     * source's "index" stream.
     */
    protected InputStream openRemoteStream() throws BackupSetException, IndexInterruptedException {

		if(!nodeFilter.isNewIndex()) {
		
			return new BufferedInputStream(nodeFilter.openStream("index", true));
		}
		else return null;
    }  
    
    /**
     * Takes the parent's formatting, then, for a local copy, wraps it with the local-copy label.
     */
    protected String formatEvent(MessageEvent msg) {
    	    	    	
    	String eventMsg = super.formatEvent(msg); 
    	
    	if(localCopy) {
    		
    		eventMsg = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"), eventMsg);     	
        }
    	
    	return eventMsg;
    }
    
	/**
	 * Looks files up in the "Current" set of the stream source rather than in a remote one.
	 */
	protected BackupFileIterator2 getCurrentFile(String path) {

		return nodeFilter.getFile("Current", path);
	}
	
	/**
	 * The validator is bound to the "Current" set and to this source, limited to entries under
	 * parentFolder.
	 */
	protected BackupFileSetValidator createBackupNodes(FilterEvent filterEvent, 
			Iterator logCleanIterator, String parentFolder) {
		
				
		BackupFileSetValidator backupSet = new BackupFileSetValidator(backupSource.getId(), backupSource.getName(),
    			"Current", false, filterEvent, nodeFilter, logCleanIterator, parentFolder);

		return backupSet;	
	}
}
