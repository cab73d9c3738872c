package com.ixdaria.ani.util.nix;

import com.ixdaria.ani.util.nix.NixFileList.NixFile;
import com.ixdaria.backup.Platform;

import java.io.File;
import java.io.IOException;
import com.ixdaria.encryptedio.SosNixUtil;
import com.ixdaria.encryptedio.SELinuxNixUtil;
import com.ixdaria.encryptedio.DefaultNixUtil;

public class NixUtil
{
	/**
	 * Native support is enabled only for these OS and CPU combinations. Anything else falls back
	 * to DefaultUtil in getInstance.
	 */
	private static final boolean IS_SUPPORTED_LINUX = ( Platform.IS_LINUX
	&&  ( Platform.IS_X86
	   || Platform.IS_X64
	   || Platform.IS_I86
	   || Platform.IS_PPC
	   || Platform.IS_ARM32
	   || Platform.IS_ARM64 ) );
	
	private static final boolean IS_SUPPORTED_BSD = ( Platform.IS_MAC_OS
			                                        && ( Platform.IS_I86
	               								              || Platform.IS_PPC ) )
	             || ( Platform.IS_FREE_BSD
	            		 				&& ( Platform.IS_I86
	            		 				 ||  Platform.IS_PPC ) );
						
	private static final boolean IS_SUPPORTED_SUN_OS = ( Platform.IS_SUN_OS
	                          && ( Platform.IS_I86
	                            || Platform.IS_PPC
	                            || Platform.IS_ARM64 ) );
	
	/**
	 * Both flags are read once, when the class loads, so changing the properties needs a JVM
	 * restart.
	 */
	protected static final boolean DEBUG            = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.nix.NixUtil.debug"));
	
	protected static final boolean FORCE_DEFAULT_UTIL = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.nix.DefaultUtil.force"));
	
	private static boolean libraryLoaded       = false;

	/**
	 * This ignores FORCE_DEFAULT_UTIL, so getInstance can still return DefaultUtil while this
	 * returns true.
	 */
	public static boolean isSupported()
	{
		return ( IS_SUPPORTED_LINUX || IS_SUPPORTED_SUN_OS || IS_SUPPORTED_BSD );
	}

	/**
	 * Each call builds a new instance. The forced default wins first, then Linux, SunOS and BSD in
	 * that order. BSD uses this class itself with the library loaded.
	 */
	public static NixUtil getInstance()
	{
		if( DEBUG )
		{
			System.out.println();
			System.out.println( "[NixUtil] [getInstance] FORCE_DEFAULT_UTIL: " + FORCE_DEFAULT_UTIL );
			System.out.println( "[NixUtil] [getInstance] IS_SUPPORTED_LINUX: " + IS_SUPPORTED_LINUX );
			System.out.println( "[NixUtil] [getInstance] IS_SUPPORTED_SUN_OS: " + IS_SUPPORTED_SUN_OS );
			System.out.println( "[NixUtil] [getInstance] IS_SUPPORTED_BSD: " + IS_SUPPORTED_BSD );
		}

		// Use the default implementation of NixUtil
		if( FORCE_DEFAULT_UTIL )
			return new DefaultNixUtil();
		
		if( IS_SUPPORTED_LINUX )
			return new SELinuxNixUtil();
		if( IS_SUPPORTED_SUN_OS )
			return new SosNixUtil( true );
		if( IS_SUPPORTED_BSD )
			return new NixUtil( true );
		
		// This message is printed even when DEBUG is off.
		System.out.println( "[NixUtil.getInstance] DefaultUtil is now being used instead because NixUtil is not supported on os.name='" + Platform.OS_NAME + "' os.arch='" + Platform.OS_ARCH + "' ." );
		return new DefaultNixUtil();
	}
	
	/**
	 * Passing false skips loading the library. Native methods then throw UnsatisfiedLinkError
	 * unless the library was loaded elsewhere.
	 */
	protected NixUtil( boolean loadLibraryFlag )
	{
		if( loadLibraryFlag )
			loadLibrary();
	}
	
	/**
	 * Loads the native library once.
	 */
	private static synchronized void loadLibrary()
	{
		if (!libraryLoaded)
		{
			System.loadLibrary(Platform.getLibraryName("NixUtil"));
			libraryLoaded = true;
		}
	}
	
	// Set Native Methods
	public native boolean createSymbolicLink( String targetPath, String linkPath );
	public native boolean isFileANamedPipe( String filePath );
	public native boolean isFileADir( String filePath );
	public native boolean createNamedPipe( String filePath );
	
	public native boolean getIsPathDir( String filePath );
	public native boolean getIsPathFile( String filePath );
	public native boolean getIsPathLink( String filePath );
	public native boolean getIsPathNamedPipe( String filePath );
	public native String getTargetPath( String filePath ); 
	public native byte getFinalTargetType( String filePath );
	
	public native boolean mkdir( String filePath );
	public native String getWorkingDir();
	public native boolean isFileExist( String filePath );
	public native boolean delete( String filePath );
	
	public native String getLinuxDistroVersion();
	public native String getLinuxDistribution();
	public native String getLinuxVersion();
	public native String getLinuxCpuModel();
	public native long getLinuxRam();
	
	public native String getBsdVersion() throws java.io.IOException;
	public native String getBsdSystemModel();
	public native String getBsdCpuModel();
	public native long getBsdRam();
	
	public native String getUBSVersion() throws java.io.IOException;
	public native String getLinuxSystemModel();
	
	public native String getSosVersion() throws java.io.IOException;
	public native String getSosSystemModel();
	public native String getSosCpuModel();
	public native long getSosRam();
    public native void getFileStatSos( String filePath, NixFile statBuf ) throws IOException;

	public native void listFiles( NixFileList fileList, String filePath );
    protected native void getFileStatHpx( String filePath, NixFile statBuf );
    protected native long openFileN( String filePath );
    public native NixFile getFileStat( String filePath ) throws IOException;
    public native int read( long fileHandleAddress, byte[] byteArray, int offset, int len ) throws IOException;
    public native long skip( long fileHandleAddress, long len ) throws IOException;
    public native void closeFile( long fileHandleAddress ) throws IOException;
	public native void setFileModePermission( String path, int owner, int group, int other );
	public native int getUID(String path);
	public native int getGUID(String path);
	public native int getMode(String path);
	public native boolean isLink(String link) throws IOException;
	public native String getSystemModel();
    
    /**
     * Return if the OS supports SELinux
     * @return True if support, otherwise false
     */
    protected native boolean isSELinuxSupportedN();
    
    /**
     * Return if the OS has the SELinux service is enabled
     * @return True if enabled, otherwise false
     */
    protected native boolean isSELinuxEnabledN();
    
    /**
     * Get the security context attribute for a specified file
     * @param path File to get SELinux security context
     * @return The security context that has been set, or an empty string if nothing is set
     */
    protected native String getSecurityContextN( String path );
    
    /**
     * Set the security context attribute for a specified file
     * @param path File to set the security context
     * @param context Security context to set
     * @return True after successful setting, otherwise false
     */
    protected native boolean setSecurityContextN( String path, String context );
    
    /**
     * Get the security context attribute for a specified file
     * @param path File to get SELinux security context
     * @return Always an empty string in this implementation
     */
    public String getSecurityContext( String path )
    {
    	return "";
    }
    
    /**
     * Set the security context attribute for a specified file
     * @param path File to set the security context
     * @param context Security context to set
     * @return Always true in this implementation
     */
    public boolean setSecurityContext( String path, String context )
    {
    	return true;
    }
	
	/**
	 * The returned handle wraps a native address that stays open until closeFile is called with
	 * it.
	 */
	public NixFileHandle openFile( String filePath )
	{
		long fileHandleAddress = openFileN( filePath );
		return new NixFileHandle( fileHandleAddress );
	}
	
    public int read( NixFileHandle file, byte[] byteArray, int offset, int len ) throws IOException
    {
		return read( file.address, byteArray, offset, len );
    }
	
    public long skip( NixFileHandle fileHandle, long len ) throws IOException
    {
    	return skip( fileHandle.address, len );
    }
	
    public void closeFile( NixFileHandle file ) throws IOException
    {
		closeFile( file.address );
    }
    
    public NixFileList listFiles( String filePath )
    {
    	NixFileList fileList = new NixFileList();
    	listFiles( fileList, filePath );
    	
    	return fileList;
    }
    
    /**
     * On success with allAccess, the new directory takes the owner, group and mode of its parent.
     * Any failure there is swallowed, and true is still returned because the directory exists.
     */
    public boolean mkdir( String filePath, boolean allAccess )
    {
    	boolean isDirCreated = mkdir( filePath );
        if (isDirCreated && allAccess)
        {
            try
            {
                File file = new File( filePath );
                String parentPath = file.getParent();
                
                this.setFileModePermission(filePath, getUID(parentPath), getGUID(parentPath), getMode(parentPath));
            }
            catch( Exception e )
            {
                //while failed, keep this make dir and do nothing
            }
        }
        return isDirCreated;
    }
    
    /**
     * A relative target is joined to the entry's parent without normalising. Parent "/data" with
     * target "x" gives "/data/x", and "../x" stays "/data/../x".
     */
    public String getLinkAbsolutePath( NixFile fileStatus )
    {
    	if( fileStatus.getCanonicalPath().startsWith( "/" ) )
    	{
    		return fileStatus.getCanonicalPath();
    	}
    	else
    	{
    		return fileStatus.getParent() + "/" + fileStatus.getCanonicalPath();
    	}
    }
}
