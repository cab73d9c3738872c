package com.ixdaria.afc.util.nix;

import com.ixdaria.afc.util.FileOps;

import java.io.File;
import java.util.Vector;

/** A NixFileList is a list of NixFile objects.
 *
 * Security Context is default to "" for non-SELinux machines
 *
 * When adding an entry into NixFileList, it is determined whether the file is symbolic link or not,
 * or the parameter bLink is given for distinguishing
 */
public class NixFileList extends Vector
{
    /* Remark: an empty string is the default value */
    public static final String DEFAULT_SECURITY_CONTEXT = "";

    // The initial size of the list.
	protected static final int INIT_SIZE = 64;

	/**
	 * The capacity increment equals the initial capacity, so growth is linear (64, 128, 192 and so
	 * on) instead of Vector's doubling.
	 */
	public NixFileList()
	{
	    super( INIT_SIZE, INIT_SIZE);
	}

    /**
     * For a positive capacity, the list grows by that same amount each time it fills.
     */
    public NixFileList( int capacity)
    {
        super( capacity, capacity);
    }

	public NixFileList( int capacity, int capacityIncrement)
	{
	    super( capacity, capacityIncrement);
	}

	/**
	 *   Adds a file to this nixFiles object
	 *   Symlink is determined by default method
	 */
	public final void addFile( String path, int uid, int guid, int mode, boolean isDir, long size, long lastModified)
	{
    	// if this file is a symlink file, set related flag to true
    	File f = new File( path);
    	// The link flag comes from FileUtil.isSymlink on the path at the time of the call.
    	addFile( path, uid, guid, mode, isDir, FileOps.isSymlink( f), size, lastModified);
	}

	/**
	 *  Adds a file to this nixFiles object
	 *  Symlink is determined outside
	 */
	public final void addFile( String path, int uid, int guid, int mode, boolean isDir, boolean isLink, long size, long lastModified)
    {
		// Entries are appended in call order, and duplicate paths are not filtered.
		add( new NixFile( path, uid, guid, mode, isDir, isLink, size, lastModified));
    }
	
    /** A file with UNIX attributes
     *
     *	Added bLink for flagging symlink
     *
     */
    public static class NixFile extends File
    {
        /**
         * This is a separate copy of the path. getPath and setPath use this field, while inherited
         * File methods such as exists() keep the constructor path even after setPath.
         */
        private String sPath;
        private int iUID;
        private int iGUID;
        private int iMode;
        private boolean bDir;
        private boolean bLink;
        private long lSize;
        private long lLastModified;
        
        // Constructor with default value for unspecified parameters
        public NixFile( String sPath, boolean bIsDir, boolean bLink, long lSize, long lLastModified)
        {
        	// uid, gid and mode default to -1, the value of NixUtil.UNKNOWN_VALUE.
        	this( sPath, -1, -1, -1, bIsDir, bLink, lSize, lLastModified);
        }

        public NixFile( String sPath, int iUID, int iGUID, int iMode, boolean bIsDir, boolean bLink, long lSize, long lLastModified)
    	{
    	    super( sPath);    // pass sPath to super-class File

            this.sPath = sPath;
            this.iUID = iUID;
            this.iGUID = iGUID;
            this.iMode = iMode;
            this.bDir = bIsDir;
    		this.bLink = bLink;
            this.lSize = lSize;
            this.lLastModified = lLastModified;
    	}

        /**
         * Get Security Context of the file
         * For most of the NixUtil, it will be empty string.
         *
         * LinuxFile will override this function to get the real security context.
         * 
         */
        public String getSecurityContext()
        {
            // Base entries carry no security context. LinuxFile overrides both accessors.
            return DEFAULT_SECURITY_CONTEXT;
        }
        
        /**
         * Set Security Context of the file
         * Do nothing for general NixUtil
         * 
         */
        public void setSecurityContext( String sSecurityContext)
        {
            // does nothing
        }
        
    	/**
    	 * Get the name of the file
    	 *
    	 */
    	public final String getPath()
    	{
    	    // Overrides File.getPath, so the result reflects setPath.
    	    return sPath;
    	}

    	/**
    	 * Set the name of the file
    	 *
    	 */
    	public final void setPath( String sPath)
    	{
    	    this.sPath = sPath;
    	}
    	
    	/**
    	 * Get the user id of the file
    	 *
    	 */
    	public final int getUID()
    	{
    	    return iUID;
    	}

    	/**
    	 * Set the user id of the file
    	 *
    	 */
    	public final void setUID( int iUID)
    	{
    	    this.iUID = iUID;
    	}
    	
    	/**
    	 * Get the group id of the file
    	 *
    	 */
    	public final int getGUID()
    	{
    	    return iGUID;
    	}

    	/**
    	 * Set the group id of the file
    	 *
    	 */
    	public final void setGUID( int iGUID)
    	{
    	    this.iGUID = iGUID;
    	}
    	
    	/**
    	 * Get the UNIX mode of the file
    	 *
    	 */
    	public final int getMode()
    	{
    	    return iMode;
    	}
    	
    	/**
    	 * Set the UNIX mode of the file
    	 *
    	 */
    	public final void setMode( int iMode)
    	{
    	    this.iMode = iMode;
    	}
    	
    	/**
    	 * Is the path a directory
    	 *
    	 */
    	public final boolean isDir()
    	{
    	    return bDir;
    	}
    	
    	/**
    	 * Set the flag whether the path is a directory
    	 *
    	 */
    	public final void setDir( boolean bDir)
    	{
    	    this.bDir = bDir;
    	}
    	
        /**
    	 * Is the file a symbolic link
    	 *
    	 */
        public final boolean isLink()
        {
            return bLink;
        }
        
    	/**
    	 * Set the flag whether the path is a symlink
    	 *
    	 */
        public final void setLink( boolean bLink)
        {
            this.bLink = bLink;
        }

        /**
         * Get the size of the file
         */
        public final long getSize()
        {
            // This is the stored value from construction or setSize, not File.length(). It can
            // differ from the file's current size.
            return lSize;
        }

        /**
         * Set the size of a file
         */
        public final void setSize( long lSize)
        {
            this.lSize = lSize;
        }

        /**
         * Get the last modified time of a file
         */
        public final long getLastModified()
        {
            return lLastModified;
        }

        /**
         * Set the last modified time of a file
         */
        public final boolean setLastModified( long lLastModified)
        {
            // Only the stored value changes. Unlike File.setLastModified, the file on disk is not
            // touched, and the result is always true.
            this.lLastModified = lLastModified;
            return true;
        }

        // Compare the pathname of two file
        public final int compareTo( NixFile oNixFile)    
        {
            if ( oNixFile == null)
                return 0;
            // Orders by String.compareTo on the stored paths, which is lexicographic and
            // case-sensitive.
            return sPath.compareTo( oNixFile.sPath);
        }

        // Compare the pathname of two file
        public final int compareTo( File oFile)    
        {
            if ( oFile == null)
                return 0;
            // Overrides File.compareTo. For another NixFile, getPath returns its stored path.
            return sPath.compareTo( oFile.getPath());
        }
    }
}
