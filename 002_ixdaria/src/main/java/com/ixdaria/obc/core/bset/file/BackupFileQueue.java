package com.ixdaria.obc.core.bset.file;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.FileKey;

public class BackupFileQueue extends BackupFileList 
{
	public synchronized void enqueue(BackupFile entry)
	{
		add(entry);
	}
  
	public synchronized  BackupFile dequeue()
	{
        if (isDebug())
        	System.out.println("dequeue");
		// Shares the add counter, so adds and dequeues together trigger the sync.
		if (((incrementAddCount(this)) & 0x0fff) == 0) // sync every 4096 operations
			getIndex(this).sync();
		
		if(isDebug())
		   System.out.println("dequeue get Root key");
		
		// get the Root key and set next key to front
		BackupFile rootFile = (BackupFile)getIndex(this).lookup(new FileKey("ROOT_KEY")).next();
		// check if the queue is empty
		String nextKey = rootFile.getNextKey();
		
		// Returns null when the queue is empty.
		if ("ROOT_KEY".equals(nextKey))
			return null;
		else
		{
          // get next key record
			if(isDebug())
				System.out.println("dequeue get Next key: "+nextKey);
		
			BackupFile backupFile = (BackupFile)getIndex(this).lookup(new FileKey(nextKey)).next();
      
			if(backupFile != null)
			{
				if (isDebug())
				{
				  System.out.println("This Key: "+backupFile.getFullPath());
				  System.out.println("Root SetNextKey: "+backupFile.getNextKey());
				}
				
				// The head moves on to the entry that followed the removed one.
				rootFile.setNextKey(backupFile.getNextKey());
	        
				// Removing the tail resets it to ROOT_KEY, so the next add treats the queue as
				// empty.
				if( rootFile.getPrevKey().equals(nextKey) )
				{
					if (isDebug())
						System.out.println("This is the last Key");
					// set last key to ROOT_KEY
					rootFile.setPrevKey("ROOT_KEY");
                }
			
				// The root is updated before the removed entry is deleted from storage.
				getIndex(this).put(rootFile, rootFile);   // insert the key
				// delete the key from storage
			
				getIndex(this).remove(backupFile);
			}
			return backupFile;
		}
	}
}
