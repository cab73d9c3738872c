/*
 * Builds the change lists of a backup by walking the current and previous file trees side by side.
 * generateChangeFiles attaches logListener, calls scanNewFiles to record new and updated entries,
 * then calls genDeletedFileList to record removed ones, and finally logs mailbox and file totals;
 * the listener is detached on every exit. Both scans recurse through directories and share the
 * counters and file lists inherited from BackupTaskBase2, and they feed the three mailbox maps
 * through collectMailbox and collectDeletedMailbox. scanNewFiles must run before
 * genDeletedFileList, because it fills processedUsers, which the deleted-mailbox step reads to
 * leave out users found in both trees.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BackupListScanner extends BackupTaskBase2
{
    /**
     * Orders the status texts returned by sortedValues, so each mailbox group is logged in the
     * order this comparator defines.
     */
    protected Comparator fileNameComparator = new FileNameComparator(this);
    
    /**
     * Keys that also appear in newMailboxes are removed from this map before the counts are
     * logged, so a mailbox is reported in only one of the two groups.
     */
    protected HashMap existingMailboxes = new HashMap();  //key - mailboxName, value - mailbox status text
    protected HashMap newMailboxes =        new HashMap();  //key - mailboxName, value - mailbox status text
    /**
     * Within this class, filled only by collectDeletedMailbox while genDeletedFileList walks
     * directories that are absent from the current tree.
     */
    protected HashMap deletedMailboxes =    new HashMap();  //key - mailboxName, value - mailbox status text
    
    /**
     * Path of the most recent user directory seen by scanNewFiles. It is shared across recursive
     * calls and never reset, so deeper entries are checked against the last user directory
     * entered. The empty default makes collectMailbox skip everything until one has been found.
     */
    protected String currentUserPath = "";
    /**
     * Not changed by the code in this class: collectMailbox refuses new mailboxes once this is
     * below zero, and generateChangeFiles logs it as the remaining count.
     */
    protected int remainingMailboxCount = 0;
    
    /**
     * Keys are user paths found in both the previous and current trees; only the keys are read,
     * and each value is the empty string. Mailboxes under these users are left out of both
     * newMailboxes and deletedMailboxes.
     */
    private HashMap processedUsers = new HashMap();
    
    public BackupListScanner(BackupSet backupSet, BackupSetEvent backupSetEvent, boolean isDataSpan, boolean isIntegrity)
    	throws BackupException
    {
		super(backupSet, backupSetEvent, isDataSpan, isIntegrity);
    }
    
    /**
     * Fires a start line and a complete line around each phase, then reports the mailbox groups
     * and the new, updated and deleted file counts that the two scans accumulated in the shared
     * fields.
     */
    public final void generateChangeFiles(FileListNode previousFileNode, FileListNode currentFileNode) throws IOException 
    {
    	// Attached before the try so that the finally block removes only a listener that was
    	// actually added; it stays attached for the whole run, including every recursive scan
    	// call.
    	backupSetEvent.addListener(logListener);
    	
    	String logMessage = null;
    	try
    	{
	        //send log message
	        logMessage = messages.getMessage("BS_GETTING_NEW_FILES_LIST");
	        // When localCopy is set, each message is wrapped by BS_GENERAL_MSG with the
	        // BS_LOCAL_COPY text as its first argument; the same wrapping repeats before every
	        // message below.
	        if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
	        backupSetEvent.fireLogInfoEvent(logMessage);
			
			// A single BackupLogEvent instance is reused for every fire in this method; key, value
			// and index are reassigned each time before it is fired again.
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.key = logMessage;
			logEvent.value = "";
			logEvent.index = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);
	        //collect the new and updated files of the current list against the previous list
	        scanNewFiles(previousFileNode, currentFileNode);
	        
	
	        //send log message            
	        logMessage = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",new Object[] {messages.getMessage("BS_GETTING_NEW_FILES_LIST"),messages.getMessage("BS_COMPLETE")});
	        if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
	        backupSetEvent.fireLogInfoEvent(logMessage);
			logEvent.key = logMessage;
			logEvent.value = "";
			logEvent.index = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);
	
	        //send log message
	        logMessage = messages.getMessage("BS_GETTING_UPDATED_FILES_LIST");
	        if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
	    	backupSetEvent.fireLogInfoEvent(logMessage);
	    	
			logEvent.key = logMessage;
			logEvent.value = "";
			logEvent.index = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);
	        
	        //send log message
	        logMessage = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",new Object[] {messages.getMessage("BS_GETTING_UPDATED_FILES_LIST"),messages.getMessage("BS_COMPLETE")});
	        if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
	        backupSetEvent.fireLogInfoEvent(logMessage);
			logEvent.key = logMessage;
			logEvent.value = "";
			logEvent.index = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);
	        
	
	        //send log message
	        logMessage = messages.getMessage("BS_GETTING_DELETED_FILES_LIST");
	        if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
	        backupSetEvent.fireLogInfoEvent(logMessage);
			logEvent.key = logMessage;
			logEvent.value = "";
			logEvent.index = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);
			
	        //collect the files deleted since the previous list
	        genDeletedFileList(previousFileNode, currentFileNode);
	        
	        //send log message
	        logMessage = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",new Object[] {messages.getMessage("BS_GETTING_DELETED_FILES_LIST"),messages.getMessage("BS_COMPLETE")});
	        if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
	        backupSetEvent.fireLogInfoEvent(logMessage);
			logEvent.key = logMessage;
			logEvent.value = "";
			logEvent.index = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);
			
	        
	       // stop when the backup is aborted
	        if(aborted) 
	    	return;
	       
	       // Reached only when the run was not aborted; an abort returns just before this, after
	       // both scans but before any summary is logged, and the finally block still removes the
	       // listener.
	       logMessage = messages.getMessage("BS_NO_OF_MAILBOX_REMAIN", new Object[] {new Integer(remainingMailboxCount)});
	       if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
	       backupSetEvent.fireLogInfoEvent(logMessage);
	              
				logEvent.key = logMessage;
				logEvent.value = "";
				logEvent.index = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
		
		              
		       //Subtract the new accounts from the existing list of accounts
		       Iterator iterator = newMailboxes.entrySet().iterator();
		       // Removing every key of newMailboxes from existingMailboxes keeps mailboxes first
		       // seen in this run out of the existing count; for example, existing {a, b, c} and
		       // new {b} leave existing {a, c}, which is logged as 2.
		       while(iterator.hasNext())
		       {
		            Map.Entry mapEntry = (Map.Entry)iterator.next();
		            String cancelledMailbox = (String)mapEntry.getKey();
		            existingMailboxes.remove(cancelledMailbox);
		       }
		       
				logMessage = messages.getMessage("BS_EXIST_MAILBOX");
				if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
			
				// The count is appended to the already wrapped label with " = ", so the local-copy
				// prefix comes before the label and the number comes last.
				backupSetEvent.fireLogInfoEvent(logMessage + " = " + new Integer(existingMailboxes.size()).toString());
				
				logEvent.key = logMessage + " = " +  new Integer(existingMailboxes.size()).toString();
				logEvent.value = "";
				logEvent.index = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
					
				// sortedValues returns the status texts, not the mailbox names, so each line
				// logged in this loop and the two similar loops below is one mailbox's status
				// text.
				ArrayList existingMailboxesList = sortedValues(existingMailboxes);
				for(int i=0; i<existingMailboxesList.size(); i++)
				{
					logMessage = (String)existingMailboxesList.get(i);
					if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
					
					backupSetEvent.fireLogInfoEvent(logMessage);
					logEvent.key = logMessage;
					logEvent.value = "";
					logEvent.index = -1;
					backupSetEvent.fireLogBackupEvent(logEvent);
				}
		       logMessage = messages.getMessage("MAIL_NEW_MAILBOX", new Object[] {new Integer(newMailboxes.size())});
		       if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
		       backupSetEvent.fireLogInfoEvent(logMessage);
				logEvent.key = logMessage;
				logEvent.value = "";
				logEvent.index = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
				
		       // sort the new mailbox
		       ArrayList newMailboxesList = sortedValues(newMailboxes);
		       for(int i=0; i<newMailboxesList.size(); i++)
		       {
		       			logMessage = (String)newMailboxesList.get(i);
		       			if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
		       			
		       			backupSetEvent.fireLogInfoEvent(logMessage);
						logEvent.key = logMessage;
						logEvent.value = "";
						logEvent.index = -1;
						backupSetEvent.fireLogBackupEvent(logEvent);
		       } 
		       
		       logMessage = messages.getMessage("MAIL_DELETE_MAILBOX", new Object[] {new Integer(deletedMailboxes.size())});
		       if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
		       backupSetEvent.fireLogInfoEvent(logMessage);
				logEvent.key = logMessage;
				logEvent.value = "";
				logEvent.index = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
		       //generate the list of deleted mailboxes
		       ArrayList cancellationIndicationMailboxes = sortedValues(deletedMailboxes);
		       for(int i=0; i<cancellationIndicationMailboxes.size(); i++)
		       {
		       			logMessage = (String)cancellationIndicationMailboxes.get(i);
		       			if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
		       			
		       			backupSetEvent.fireLogInfoEvent(logMessage);
						logEvent.key = logMessage;
						logEvent.value = "";
						logEvent.index = -1;
						backupSetEvent.fireLogBackupEvent(logEvent);
		       }     
	       
               
		       // newFileCount, updatedFileCount and deletedFileCount hold the totals incremented
		       // across all recursion levels of the two scans.
		       logMessage = messages.getMessage("MAIL_NEW_MAIL", new Object[] {new Integer(newFileCount)});
		       if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
		       backupSetEvent.fireLogInfoEvent(logMessage);   
				logEvent.key = logMessage;
				logEvent.value = "";
				logEvent.index = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
				
				logMessage = messages.getMessage("MAIL_UPDATE_MAIL", new Object[] {new Integer(updatedFileCount)});
				if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
		       backupSetEvent.fireLogInfoEvent(logMessage); 
		      
				logEvent.key = logMessage;
				logEvent.value = "";
				logEvent.index = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
				
		       logMessage = messages.getMessage("MAIL_DELETE_MAIL", new Object[] {new Integer(deletedFileCount)});
		       if (localCopy) logMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), logMessage});
		       backupSetEvent.fireLogInfoEvent(logMessage);   
				logEvent.key = logMessage;
				logEvent.value = "";
				logEvent.index = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
    	}
    	finally
    	{
    		// Runs on normal completion, on the abort return and when either scan throws an
    		// IOException.
    		backupSetEvent.removeListener(logListener);
    	}
    }
    
   
    /**
     * Always true here, so genDeletedFileList records every missing file; because the method is
     * final, subclasses cannot change this.
     */
    protected final boolean shouldTrackDeletes(){
    	return true;
    }

    /**
     * Compares the current file list against the previous one and records
     * the directories and files that are new or updated.
     * 
     * @param previousFileNode previous file list, or null if there is none
     * @param currentFileNode current file list
     */
    protected final void scanNewFiles(FileListNode previousFileNode, FileListNode currentFileNode) throws IOException
    { 
        // Checking at the top of each call unwinds the whole recursion quickly once aborted is
        // set; entries already recorded stay in the lists.
        if(aborted)
          return;
          
        // gcCounter is shared with genDeletedFileList and counts every call of either scan; the
        // mask 0x3f makes the collection run on every 64th call, for example when the counter
        // reaches 64, 128 or 192.
        if ((++gcCounter & 0x3f) == 0) 
        {
  	  		System.gc();
  	  		System.runFinalization();
        }
    	
        Collection children1 = currentFileNode.listChildren();		//list of all files in the current list
        // The previous children are read only when there is a previous node and the current level
        // has entries; a null children2 makes every entry at this level new.
        Collection children2 = previousFileNode != null && !children1.isEmpty() ? previousFileNode.listChildren() : null; //list of all files in the previous list
    
        //scan the files of the current list
        outer:
        for(Iterator iter = children1.iterator(); iter.hasNext(); ) 
        {     
        	BackupFile bf = (BackupFile) iter.next();
        	
        	if( bf.isLocked() ) 					//check if the entry is a directory, if so, recursively call scanNewFiles
        	{    
        		// f2 opens the same-named child of the current directory and is the current side
        		// of any recursion below.
        		DirectoryList f2 = new DirectoryList (currentFileNode.getDirectory(), bf.getFileName(), backupSetEvent);

        		String bfName = bf.getFileName();
        	    File debugFile = new File(bfName);
        	    File  parentFile = debugFile.getParentFile();
        		
        	    // Only a user-type directory that has a parent path updates currentUserPath; the
        	    // value then applies to the entries beneath it.
        	    if (parentFile != null && "USER_TYPE".equals(bf.getDatabaseType()))
        	    {
        	    	currentUserPath = bf.getPath();
        	    }
        	    
        	    if (children2 == null)		//no previous list, so the directory is new
        	    {
        	      // A failure in collectMailbox, including the quota exception, is logged as a
        	      // warning, and the continue skips this directory entirely: it is not added to
        	      // newFileList and its children are not scanned.
        	      try 
        	      {   
        	      	if ("USER_TYPE".equals(bf.getDatabaseType()))
        	      	{
        	      			collectMailbox(currentUserPath, bf);
        	      	}
        	      } 
        	      catch (Exception e)
        	      {
        	       String errorMsg = e.getMessage();       
        	       if (localCopy) errorMsg = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), errorMsg});
        	       backupSetEvent.fireLogWarnEvent(errorMsg);
        	       continue;
        	      }
       		
        	      // The directory is recorded before its children, and recursing with a null
        	      // previous node makes every entry beneath it new as well.
        	      newFileList.addFile(bfName, bf.getParent());
        	      newDirectoryCount++;
        	      scanNewFiles(null, f2);
        	    }
        	    else
        	    {
        	    	// A linear search compares this directory by full file name with every locked
        	    	// entry of the previous level, so a level with n entries on each side takes up
        	    	// to n×n comparisons.
        	    	for(Iterator iter2 = children2.iterator(); iter2.hasNext(); ) 
        	    	{
        	    		BackupFile bf2 = (BackupFile) iter2.next();
        	    		if( bf2.isLocked() ) 
        	    		{
        	    			String fname2 = bf2.getFileName();
        	    			if ( bf2.getFileName().equals(bfName ) ) {
		     		     		// Marks the current user as present in both trees when the matched
		     		     		// name contains currentUserPath, so collectMailbox and
		     		     		// collectDeletedMailbox later leave that user out.
		     		     		if (parentFile != null && "USER_TYPE".equals(bf2.getDatabaseType()) && bf2.getFileName().indexOf(currentUserPath) != -1) 
		     		     		{
	     		     				processedUsers.put(currentUserPath, "");
	     		     			}
	        	    			
        	                	//recurse into the sub-level with the previous and the current directory
        	                	scanNewFiles(new RemoteFileTree(previousFileNode.getDirectory(), fname2, backupSetEvent), f2 );
        	                	// After a match has been recursed into, this skips the
        	                	// new-directory handling below.
        	                	continue outer;	//point to next file
        	    			}
        	    		}
        	    	}
	        	    
        	    	// the directory is not found in the previous list, so it is new
	        		try 
	        		{
	        			if ("USER_TYPE".equals(bf.getDatabaseType())) 
	        			{
	        				collectMailbox(currentUserPath, bf);
	        			}
	        		} 
	        		catch (Exception e)
	        		{
	        			String errorMsg = e.getMessage();       
	        			if (localCopy) errorMsg = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), errorMsg});
	    				backupSetEvent.fireLogWarnEvent(errorMsg);
	    				continue;
	        		}
	        		
	        		newFileList.addFile(bfName, bf.getParent());
	        		newDirectoryCount++;
	        		scanNewFiles(null, f2);	//recursively call scanNewFiles
        	    }
            } 
            else 
            {
            	// Non-directory entries are matched on both getType() and getName4(); fileType is
            	// also the value passed to addFile as the entry's name.
            	String fileType = bf.getType();
            	String fname4 = bf.getName4();
            	if (children2 == null) 
            	{
            		newFileList.addFile(fileType, bf.getParent() );
                    newFileCount++;
                    totalBackupSize += bf.getCreatedTime();
            	} 
            	else
            	{
            		//checking if the file is found in the previous list but the size is different, that means that the file is updated
            		for(Iterator iter2 = children2.iterator(); iter2.hasNext();) 
            		{
            		    BackupFile bf2 = (BackupFile) iter2.next();
           
	            		// Only previous entries whose isActive() is true can match; if none
	            		// matches, the file falls through to the new-file code below.
	            		if( bf2.isActive() )  
	            		{
	            			if (bf2.getType().equals(fileType)) 
	            			{
	            				if (bf2.getName4().equals(fname4))
	                			{
	            					// mail messages (IPM.Note) are never treated as updated
	            					if (!bf2.getDatabaseType().equals("IPM.Note"))
	            					{
	            						IdMapping.debug((new Long(bf2.getSize())).toString(),(new Long(bf.getSize())).toString());
	            						// A matched file counts as updated only when its size
	            						// changed; an equal size still reaches the continue below,
	            						// so an unchanged file is recorded in neither list.
	            						if( bf2.getSize() != bf.getSize() )
		                        		{
		                            		// The version, retention, modified time and
		                            		// description are copied from the previous entry onto
		                            		// the current one before it is listed as updated.
		                            		bf.setVersion(bf2.getVersion());
		                					bf.setRetention(bf2.getRetention());
		                					bf.setModifiedTime(bf2.getModifiedTime());	//the modified time is taken from the previous list
		                					bf.setDescription(bf2.getDescription());
		                					
		                					updatedFileList.addFile(fileType, bf.getParent());
		                					updatedFileCount++;
		                            	
	            							totalBackupSize += bf.getCreatedTime();
			                       		}
	            					}
			                   		// Reached for every match, including IPM.Note entries and
			                   		// unchanged sizes, so a matched file is never counted as new.
			                   		continue outer;
			                   	}
	                   		}
	            		}
            		}
           
                	// Only files with no active match at the previous level reach this point.
                	newFileList.addFile(fileType, bf.getParent());
                	newFileCount++;
                	totalBackupSize += bf.getCreatedTime();
            	}
        	}
        }
    }

    /**
     * Compares the previous file list against the current one and records
     * the directories and files that have been deleted.
     * 
     * @param previousFileNode previous file list
     * @param currentFileNode current file list, or null if there is none
     * @return false if an empty network drive was skipped, true otherwise
     */
	protected final boolean genDeletedFileList(FileListNode previousFileNode, FileListNode currentFileNode)
    	throws IOException
    { 
        // Returns true on abort, so the result is not confused with the empty-network-drive case.
        if(aborted)
          return true;
          
        // Uses the same shared gcCounter as scanNewFiles, with the same 64-call period.
        if (( ++gcCounter & 0x3f ) == 0 ) {
  	  		System.gc();
  	  		System.runFinalization();
        }
    	
        Collection children1 = previousFileNode.listChildren();		//list of all files in the previous list
        // The roles mirror scanNewFiles: children1 is now the previous level, and a null children2
        // makes every previous entry at this level deleted.
        Collection children2 = currentFileNode != null && !children1.isEmpty() ? currentFileNode.listChildren() : null; //list of all files in the current list
    
        //loop over the files of the previous list
        outer:
        for(Iterator iter = children1.iterator(); iter.hasNext(); ) {
            BackupFile bf =(BackupFile) iter.next();
            if( bf.isLocked() ) 					//check if the entry is a directory, if so, recursively call genDeletedFileList
           	{       			              	
                // f2 opens the same-named child of the previous directory and is the previous side
                // of the recursion.
                RemoteFileTree f2 = new RemoteFileTree (previousFileNode.getDirectory(), bf.getFileName(), backupSetEvent);
                String bfName = bf.getFileName();
                if (children2 == null)
                {
                	File file = new File( bfName );

                    // For a network path, mapped drive or network file, a volume root that no
                    // longer exists is skipped with the BS_SKIPPING_EMPTY_NETWORK_DRIVE warning
                    // instead of being listed as deleted. The warning goes to both the log and the
                    // server, and returning false also stops the remaining entries at this level.
                    if( interruptWatcher.isNetworkPath(bfName) || interruptWatcher.isMappedDrive(bfName) 
                    		|| interruptWatcher.isNetworkFile(file) )
                    {               
                    	if(isVolumeRoot( bfName ) && !file.exists() )
                        {
                        	String warnMessage = messages.getMessage("BS_SKIPPING_EMPTY_NETWORK_DRIVE", new Object[] {bfName});
                        	if (localCopy) warnMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), warnMessage});
                              
                        	backupSetEvent.fireLogWarnEvent(warnMessage);
                            backupSetEvent.fireLogServerWarnEvent(warnMessage);
                        	    
                        	return false;
                        }//end of if( isVolumeRoot(bf.getFileName())&&!file.exists() )

                    }
                    	
                    File debugFile = new File(bfName);
                    File  parentFile = debugFile.getParentFile();
                    // collectDeletedMailbox receives the directory's own file name, not
                    // currentUserPath, and drops it when that name is a key of processedUsers.
                    if (parentFile != null && "USER_TYPE".equals(bf.getDatabaseType()))
                    {
                    		collectDeletedMailbox(bfName, bf);
                    }
                        
                    // Children are recorded before the directory itself, which is the reverse of
                    // the order in scanNewFiles.
                    genDeletedFileList(f2, null);
                       
                    this.deletedFileList.addFile(bfName, bf.getParent() );
                    deletedDirectoryCount++;
                }
                else
                {
            		// Directories are matched by full file name against the locked entries of the
            		// current level; a match recurses with both sides and skips the deletion code.
            		for(Iterator iter2 = children2.iterator(); iter2.hasNext();)
            		{
            		    BackupFile bf2 = (BackupFile) iter2.next();
            
            		    if( bf2.isLocked() )  {
            		        String fname2 = bf2.getFileName();
                    		if ( bf.getFileName().equals(fname2) ) {
                    			//recurse into the sub-level with the previous and the current directory
                    			genDeletedFileList(f2, new DirectoryList(currentFileNode.getDirectory(), fname2, backupSetEvent) );
                    			continue outer;
                    		}
                    	}
                	}
                
                	// No match was found, so the same network-drive check and deletion steps as in
                	// the null children2 branch apply here.
                	File file = new File( bfName );

                	if( interruptWatcher.isNetworkPath(bfName) || interruptWatcher.isMappedDrive(bfName) || interruptWatcher.isNetworkFile(file) )
                	{               
                		if(isVolumeRoot( bfName ) && !file.exists() )
                        {
                    		String warnMessage = messages.getMessage("BS_SKIPPING_EMPTY_NETWORK_DRIVE", new Object[] {bfName});
                    		if (localCopy) warnMessage = messages.getMessage("BS_GENERAL_MSG", new Object[] {messages.getMessage("BS_LOCAL_COPY"), warnMessage});
                          
                    		backupSetEvent.fireLogWarnEvent(warnMessage);
                            backupSetEvent.fireLogServerWarnEvent(warnMessage);
                    	    
                    		return false;
                        }//end of if( isVolumeRoot(bf.getFileName())&&!file.exists() )

                	}
                	
                    File debugFile = new File(bfName);
                    File  parentFile = debugFile.getParentFile();
                    if (parentFile != null && "USER_TYPE".equals(bf.getDatabaseType()))
                    {
                    		collectDeletedMailbox(bfName, bf);
                    }
                    
                    genDeletedFileList(f2, null);
                   
                    this.deletedFileList.addFile(bfName, bf.getParent() );
                    deletedDirectoryCount++;
                }
            }//end of if( bf.isLocked() )
            else
            {
            	// Unlike scanNewFiles, a previous file counts as still present when any active
            	// current entry at this level has the same getType(); getName4() is not compared.
            	String fileType = bf.getType();
                if (children2 == null) 
                {
                    if(shouldTrackDeletes()) 
                    {
                        this.deletedFileList.addFile(fileType, bf.getParent() );
                        deletedFileCount++;
                    }
                }//end of children2 == null
                else
                {
            		for(Iterator iter2 = children2.iterator(); iter2.hasNext();) 
            		{
                		BackupFile bf2 = (BackupFile) iter2.next();
                        if( bf2.isActive() )  
                        {
                        	if (bf2.getType().equals(fileType))
                        		continue outer;
                        }
                	}

           	 		//the file is not found in the current list, so it is regarded as deleted
                	if(shouldTrackDeletes()) 
                	{
                		this.deletedFileList.addFile(fileType, bf.getParent() );
                    	deletedFileCount++;
                	}     
                }
            }
        }
        // true means the whole level was walked without hitting the empty-network-drive case.
        return true;
    }

   
    /**
     * Add the information of the new mailbox to the HashMap newMailboxes
     * and controlling the remaining of the number of the mailboxes to be backed up
     * @param userPath String - user account path
     * @param bf BackupFile - backup file of the new mailbox
     */
    private final void collectMailbox(String userPath, BackupFile bf) throws Exception
	{
		// An empty path means no user directory has been seen yet, so nothing is collected.
		if ("".equals(userPath))
			return;
		
		// Only entries whose path starts with the current user path are treated as that user's
		// mailbox.
		if (!bf.getPath().startsWith(userPath))
		{
			return;
		}
		
		if (processedUsers.containsKey(userPath))
			return;
		
		// A negative remainingMailboxCount makes this throw; scanNewFiles catches the exception,
		// logs its message as a warning and skips the directory.
		if (remainingMailboxCount < 0)
		{
			throw new Exception(messages.getMessage("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", new Object[]{userPath}));
		}
		
		File mailboxSRC = new File(userPath);
		// The key is the last name element of userPath, so "/mail/u1" gives "u1"; a later entry
		// for the same user overwrites the stored status text.
		newMailboxes.put(mailboxSRC.getName(), bf.getStatus());
	}
    
    /**
     * Add the information of the deleted mailbox to the HashMap deletedMailboxes
     * @param userPath String - user account path
     * @param bf BackupFile - backup file of the deleted mailbox
     */
    private final void collectDeletedMailbox(String userPath, BackupFile bf)
    {
			if ("".equals(userPath))
				return;
			
			if (processedUsers.containsKey(userPath))
				return;
			
			// Keyed the same way as in collectMailbox by the last name element; repeated calls for
			// the same name keep the last status text.
			File mailboxSRC = new File(userPath);
			deletedMailboxes.put(mailboxSRC.getName(), bf.getStatus());
    }

    /**
     * sorted values from <code>HashMap</code> object by name.
     *
     * @param targetMap The HashMap to be sorted
     */
    public final ArrayList sortedValues(HashMap targetMap)
    {
        // An empty map gives an empty list, and every value must be a String or the cast throws
        // ClassCastException. Keys are dropped, so only the values are returned, in comparator
        // order.
        ArrayList results = new ArrayList(targetMap.size());
        Set entrySet = targetMap.entrySet();
        for(Iterator iter = entrySet.iterator(); iter.hasNext();)
        {
			Map.Entry mapEntry = (Map.Entry) iter.next();
			results.add((String)mapEntry.getValue());
        }
        Collections.sort(results,fileNameComparator);    	
        return results;
    }
}
