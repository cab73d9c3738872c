/*
 * Builds a sortable string key for a search result, of the form kind+fullPath+inverted timestamp,
 * with prefix 0 for directories and 1 for files, and parses such keys back into fields. For MAPI
 * directories the display path replaces both name and full path. compareTo orders by key, then by
 * full path, then by timestamp with the larger first.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.FileOps;

public class SearchKey extends FileKey 
{
	private String name;
	private long timestamp;
	private boolean directory = false;
	private boolean linkedDir = false;
	private String fullPath;
	
	public SearchKey()
	{
		super();
	}
	
	public SearchKey(SearchKey sk)
	{
		super(sk);
		this.name = sk.name;
		this.timestamp = sk.timestamp;
		this.directory = sk.directory;
		this.linkedDir = sk.linkedDir;
		this.fullPath = sk.fullPath;
	}
	
	public SearchKey(FileEntry file, String backupType) 
	{	
		this.fullPath = file.getFullPath();		
		if(file.getName() == null || file.getName().length() == 0)
		{
			this.name = file.getFullPath(); // for display purpose
		} else 
		{
			this.name = file.getName();
			
			if(file.isDir() && "Microsoft Exchange Mail (MAPI)".equals(backupType)) 
			{
				this.name = BackupFileSearcher.toDisplayPath(file);
				this.fullPath = BackupFileSearcher.toDisplayPath(file); 
			}	
		}
		this.timestamp = file.getLongBackupJob();
		this.directory = file.isDir();
		this.linkedDir = file.isFileSystemObjectToDir();
		
		// Every non-linked directory gets the same maximum timestamp, so its key does not depend
		// on the job that backed it up; the searcher uses containsKey to keep one result per
		// directory.
		if (this.directory && !this.linkedDir)
		{
			this.timestamp = Long.MAX_VALUE;
		}
		setKey(buildKey()); // construct the key
	}

	public SearchKey(String key)
	{
		super(key);
		parseKey(key);
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public String getFullPath() 
	{
		return fullPath;
	}
	
	@Override
	public int readBytes(byte[] pabBuffer, int piOffset, int piLength) 
	{
		int iRetVal;
		iRetVal = super.readBytes(pabBuffer, piOffset, piLength);
		// Restores name, path, kind and timestamp from the key just read.
		parseKey(super.getKey());
		return iRetVal;
	}

	public int compareTo(Object o)
	{
		SearchKey sk = (SearchKey) o;
		
		/* by key */
		int iCmp = this.getKey().compareTo(sk.getKey());
		if(iCmp == 0)
		{
			return iCmp;
		}
		else
		{
			/* by full path, then by timestamp */	
			iCmp = this.fullPath.compareTo(sk.getFullPath()); 
			if(iCmp != 0)
			{
				return iCmp;
			}
			else
			{	
				// A larger timestamp in the other key makes this one sort after it.
				if (sk.getTimestamp() > this.timestamp)
				{
					return 1;
				}
				else if (sk.getTimestamp() == this.timestamp)
				{
					return 0;
				}
				else
				{
					return -1;
				}
			}
		}
	}
	
	public Object clone()
	{
		return new SearchKey(this);
	}
	
	private String buildKey()
	{
		StringBuffer sKey = new StringBuffer();
		
		sKey.append((directory ? "0" : "1"));
		sKey.append('+');
		
		sKey.append(fullPath);
		sKey.append('+');
		
		// Inverting makes newer entries sort first; timestamp 1000 gives 9223372036854774807, and
		// a maximum timestamp gives 0.
		sKey.append(new Long(Long.MAX_VALUE - (long) timestamp).toString());
		
		return sKey.toString();
	}
	
	private void parseKey(String sKey)
	{
		// Splitting at the first and last '+' keeps a full path that itself contains '+' intact.
		int firstIdx = sKey.indexOf('+');
		int lastIdx = sKey.lastIndexOf('+');
	
		directory = sKey.substring(0, firstIdx).equals("0");
		fullPath = sKey.substring(firstIdx + 1, lastIdx);
		name = FileOps.getName(fullPath);
		
		timestamp = Long.MAX_VALUE - Long.parseLong(sKey.substring(lastIdx+1));
	}
}
