package com.ixdaria.afc.util.nix;

import com.ixdaria.afc.util.FileOps;

import java.io.File;

/** A Linux version of NixFileList
 *
 * To include SECCON
 */
public class LinuxFileList extends NixFileList
{
    /**
     * Grows like NixFileList: it starts at 64 entries and grows by 64.
     */
    public LinuxFileList()
    {
        super();
    }
    
    public LinuxFileList( int iSize)
    {
        super( iSize);
    }
    
    /** Adds a Linux file into itself
     * 
     * Symlink is determined by default method
     */
    public final void addFile( String sPath, int iUID, int iGUID, int iMode, boolean bIsDir, long lSize, long lLastModified, String sSecurityContext)
    {
    	// if this file is a symlink file, set related flag to true
    	File f = new File( sPath);
    	// The link flag comes from FileUtil.isSymlink on the path, not from the caller.
    	addFile( sPath, iUID, iGUID, iMode, bIsDir, FileOps.isSymlink( f), lSize, lLastModified, sSecurityContext);
    }
    
    /** Adds a Linux file into itself
     * 
     * Use this if the symlink flag is already known.
     * Symlink is true if it is a symbolic link
     */
    public final void addFile( String sPath, int iUID, int iGUID, int iMode, boolean bIsDir, boolean bLink, long lSize, long lLastModified, String sSecurityContext)
    {
        // Only these two overloads add LinuxFile entries. The inherited addFile overloads still
        // add plain NixFile entries, whose security context is always "".
        add( new LinuxFile( sPath, iUID, iGUID, iMode, bIsDir, bLink, lSize, lLastModified, sSecurityContext));
    }    
    
    /** A file which include an additional Security Context for Linux
     *
     */
    public static class LinuxFile extends NixFile
    {
        /* Default value for Security Context,
         * will change as actual value after using setSecurityContext( ...)
         */
        private String sSecurityContext = "";
        
        /**
         * uid, gid and mode default to -1, the same as NixUtil.UNKNOWN_VALUE, and the security
         * context defaults to "".
         */
        public LinuxFile( String sPath, boolean bIsDir, boolean bLink, long lSize, long lLastModified)
        {
            this( sPath, -1, -1, -1, bIsDir, bLink, lSize, lLastModified, "");
        }

        public LinuxFile( String sPath, boolean bIsDir, boolean bLink, long lSize, long lLastModified, String sSecurityContext)
        {
            this( sPath, -1, -1, -1, bIsDir, bLink, lSize, lLastModified, sSecurityContext);
        }
        
        public LinuxFile( String sPath, int iUID, int iGUID, int iMode, boolean bIsDir, boolean bLink, long lSize, long lLastModified, String sSecurityContext)
        {
            super( sPath, iUID, iGUID, iMode, bIsDir, bLink, lSize, lLastModified);
            // Stored as given. A null argument makes getSecurityContext return null.
            this.sSecurityContext = sSecurityContext;
        }
        
    	/**
    	 * Get the Security Context of the file
    	 * 
    	 */
    	public final String getSecurityContext()
    	{
    	    return sSecurityContext;
    	}
    	
    	/**
    	 * Set the Security Context of the file
    	 * 
    	 */
    	public final void setSecurityContext( String sSecurityContext)
    	{
    	    this.sSecurityContext = sSecurityContext;
    	}
    }
}
