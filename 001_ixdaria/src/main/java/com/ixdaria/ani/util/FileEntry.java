package com.ixdaria.ani.util;

import java.io.File;

public class FileEntry extends FileEntryBase
{
	public FileEntry( String sPath, boolean bIsDir, long lSize, long lLastModified, byte uLinkType, String sTargetPath )
	{
		// isFile is passed as the inverse of bIsDir, so links and pipes count as files; lSize
		// fills both size arguments.
		super( sPath, bIsDir, !bIsDir, lSize, lLastModified, uLinkType, lSize, sTargetPath );
	}
	
    public String getPath()
    {
        return path;
    }

    public boolean isDir()
    {
        return dir;
    }
    
    public boolean isFile()
    {
        return file;
    }
    
    public long getSize()
    {
        return size;
    }
    
    public long getLastModified()
    {
        return lastModified;
    }
    
    public byte getLinkType()
    {
        return linkType;
    }
    
    public String getFilePermission()
    {
        return "";
    }
    
    public long getActualFileSize()
    {
    	return size;
    }

    public String getCanonicalPath()
    {
        if( "".equals( FileSystemObjectTargetPath()))
            return path;
        return targetPath;
    }
    
    /**
     * A null target is replaced with "" on first call, so getCanonicalPath falls back to path when
     * no target was given.
     */
    public String FileSystemObjectTargetPath()
    {
        if( targetPath == null )
            targetPath = "";
        
        return targetPath;
    }
    
    public String toString()
    {
        return path;
    }
    
    /*
     * 0 - Indicate the FileNode is a link to a folder.
     * 1 - Indicate the FileNode is not a link, or its linkPath does not exist.
     * 2 - Indicate the FileNode is a link to a file
     * 33 - Indicate the FileNode is a symbolic link
     * 34 - Indicate the FileNode is a named pipe
     */
    public boolean isLink()
    {
    	if( linkType == 33 ) return true;
    	return false;
    }
    
    public boolean isNamedPipe()
    {
    	if( linkType == 34 ) return true;
    	return false;
    }
    
    /**
     * Only linkType 33 is resolved, by checking the target on disk at call time. A missing target
     * or any non-link gives 1.
     */
    public byte resolveLinkType()
    {
        if( isLink() )
        {
            File file = new File( getCanonicalPath() );
            if( file.exists() )
            	if( file.isDirectory() ) return 0;
            	else								return 2;
        }
        return 1;
    }
}
