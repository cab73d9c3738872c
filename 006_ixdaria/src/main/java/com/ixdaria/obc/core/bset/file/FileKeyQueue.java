/*
 * A queue of backup file records kept in the table inherited from BackupFileList and linked
 * through root key values. A sentinel record stored under ROOT_KEY holds the head's key in its
 * root key value. enqueue adds a record through addKey, and dequeue unlinks the head; both are
 * synchronized on the queue.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.FileKey;

public class FileKeyQueue extends BackupFileList 
{

	public FileKeyQueue()
	{	
		super();
	}

	public synchronized void enqueue( BackupFileLocal backupFile )
	{
		addKey(backupFile);
	}

	public synchronized BackupFileLocal dequeue()
	{
		if(isDebugEnabled())
			System.out.println("dequeue");
		// periodically flush the table
		if((nextChangeCount(this) & 0xFFF) == 0)
		{
			getTable(this).flush();
		}
		if(isDebugEnabled())
			System.out.println("dequeue get Root key");
		BackupFileLocal currRootFile = (BackupFileLocal)getTable(this).iterateFrom(new FileKey("ROOT_KEY")).next();
		String rootKeyName = currRootFile.getRootKeyValue();
		if("ROOT_KEY".equals(rootKeyName))
		{
			// queue is empty
			return null;
		}
		if(isDebugEnabled())
			System.out.println("dequeue get Next key: "+rootKeyName);
		BackupFileLocal nextFile = (BackupFileLocal)getTable(this).iterateFrom(new FileKey(rootKeyName)).next();
		if(nextFile != null)
		{
			if(isDebugEnabled())
			{
				System.out.println("This Key: "+nextFile.getPath());			
				System.out.println("Root SetNextKey: "+nextFile.getRootKeyValue());
			}
			// The sentinel now points at the removed record's successor, and it is written back
			// before the head record is removed from the table.
			currRootFile.setRootKeyValue(nextFile.getRootKeyValue());
			if(currRootFile.getRootKeyName().equals(rootKeyName))
			{
				// this is the last entry in the queue, so point back to the root key
				if(isDebugEnabled())
					System.out.println("This is the last Key");
				currRootFile.setRootKeyName("ROOT_KEY");
			}
			getTable(this).replace(currRootFile, currRootFile);
			getTable(this).remove(nextFile);
		}
		return nextFile;
	}

}
