/*
 * Holds a file size and a path for reading through getters; both are set only in the constructor,
 * together with the WriteTokenLock owner.
 */
package com.ixdaria.backup;

class FileEntry2
{
	private long size = 0;
	
	private String path = null;
	
	private final WriteTokenLock owner;
	
    public FileEntry2(WriteTokenLock owner, long size, String path)
    {
    	this.owner = owner;
        this.size = size;
        this.path = path;
    }
    
    public final long getSize()
    {
        return size;
    }
    
    public final String getPath()
    {
        return path;
    }
}
