package com.ixdaria.afc.util.nix;

import com.ixdaria.afc.util.nix.LinuxFileList.LinuxFile;
import com.ixdaria.afc.util.nix.NixFileList.NixFile;
import com.ixdaria.obc.AppFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** A utility class for Nix related file system.
 *
 */
public class NixUtil
{
    /**
     * Marker for unknown uid, gid and mode. It matches the -1 defaults used by the NixFile
     * constructors and DefaultUtil.
     */
    public static final int UNKNOWN_VALUE = -1;

    /** Windows FILE_ATTRIBUTE_NORMAL (0x00000080)
     */
    public static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;

    protected static final long PATH_NOT_EXIST_SIZE = 0;

    // Fixed size which marks a non-supported size
    protected static final long UNSUPPORTED_SIZE = 2L << 40;

    protected static final String NIXUTIL_DEBUG_PROPERTY = "com.ixdaria.afc.util.nix.NixUtil.debug";
    protected static final String DEFAULT_UTIL_DEBUG_PROPERTY = "com.ixdaria.afc.util.nix.DefaultUtil.force";
    /**
     * Both properties are read once at class initialisation, and setting them later has no effect.
     * "true" in any letter case enables them.
     */
    protected static final boolean NIX_DEBUG = "true".equalsIgnoreCase( System.getProperty( NIXUTIL_DEBUG_PROPERTY));
    protected static final boolean FORCE_DEFAULT_UTIL = "true".equalsIgnoreCase( System.getProperty( DEFAULT_UTIL_DEBUG_PROPERTY));

    // "Searching algorithm" to define which class, e.g. LinuxUtil, SosUtil, NixUtil and DefaultUtil, will be used
    private static final boolean IS_SUPPORTED_LINUX = ( AppFlags.isLinux && (AppFlags.isArm || AppFlags.isPpc || AppFlags.isX86 || AppFlags.isX64 || AppFlags.isS390 || AppFlags.isSparc));
    /**
     * Each flag needs both an OS match and one of the listed architectures. All three are
     * evaluated once when the class loads.
     */
    private static final boolean IS_SUPPORTED_BSD = ( (AppFlags.isFreeBsd && (AppFlags.isX86 || AppFlags.isX64)) || (AppFlags.isOpenBsd && (AppFlags.isX86 || AppFlags.isX64)) );
    private static final boolean IS_SUPPORTED_SUN_OS = ( AppFlags.isSolaris && (AppFlags.isX86 || AppFlags.isX64 || AppFlags.isSparc));

    private static final String LIBRARY_NAME_PREFIX = "NixUtil";
    
    /**
     * Shared by every instance and guarded by the class lock in loadLibrary.
     */
    private static boolean bLoaded = false;

    // Gets the stat of the path for native code
    public native NixFile getFileStat( String sPath) throws IOException;
    
    // Gets the uid of the path for native code
    public native int getUID( String sPath);
    
    // Gets the guid of the path for native code
    public native int getGUID( String sPath);
    
    // Gets the mode of the path for native code
    public native int getMode( String sPath);
    
    // Lists files of a path for native code
    public native void listFiles( NixFileList nixFiles, String sPath);
    
    // Sets uid, guid and mode of a file for native code
    public native void setFileModePermission( String sPath, int uid, int guid, int mode);
    
    // Open a file
    private native long openFileN( String sPath);
    
    // Read from a file
    public native int read( long sFileHandle, byte[] buf, int iOffset, int iLength);
    
    // Skip the file
    public native long skip( long sFileHandle, long lOffset);
    
    // Close a file
    public native void closeFile( long sFileHandle);
    
    // Check if the file is a link
    public native boolean isLink( String sPath) throws IOException;

    /**
     * With networkMode false nothing is loaded. Calling a native method that no subclass overrides
     * then throws UnsatisfiedLinkError.
     */
    protected NixUtil( boolean networkMode)
    {
        if( networkMode)    // load the native library only when asked to
        {
            loadLibrary();
        }
    }

    /* **
     * Checks if the OS is supported
     */
    public static final boolean isSupported()
    {
        // Ignores FORCE_DEFAULT_UTIL, so this can return true while getInstance returns
        // DefaultUtil.
        return ( IS_SUPPORTED_LINUX || IS_SUPPORTED_SUN_OS || IS_SUPPORTED_BSD);
    }

    /** Get a instance of NixUtil
     * @return the instance of NixUtil for the current platform
     */
    public static final NixUtil getInstance()
    {
        // Order matters here. The property check overrides every platform check, and Linux is
        // tested before Sun OS and BSD. BSD uses this base class directly with the native library
        // loaded.
        if ( FORCE_DEFAULT_UTIL)
            return new DefaultUtil();
        else if (IS_SUPPORTED_LINUX)
            return new LinuxUtil();

        else if (IS_SUPPORTED_SUN_OS)
            return new SosUtil( true);

        else if (IS_SUPPORTED_BSD)
            return new NixUtil( true);

        else
        {
            if (NIX_DEBUG)
            {
                System.out
                    .println("[NixUtil.getInstance] DefaultUtil is now being used instead because NixUtil is not supported on os.name='"
                        + AppFlags.osName + "' os.arch='" + AppFlags.osArch + "' .");
            }

            // Any other platform falls back to the pure-Java implementation.
            return new DefaultUtil();
        }
    }

    // Load the NixUtil native library
    private static final synchronized void loadLibrary()
    {
        // bLoaded is set only after a successful load. A failed load throws, and the load is
        // retried on the next construction that asks for it.
        if ( !bLoaded) 
        {
            // The file name is built from the "NixUtil" prefix by AppFlags.libraryFileName.
            System.loadLibrary(AppFlags.libraryFileName( LIBRARY_NAME_PREFIX));
            bLoaded = true;    // ensure only loaded once
        }
    }

    /** Open a file with read permission
     * @param sPath the path of the file being opened.
     * @return a NixFileHandle containing handle of the file.
     */
    public NixFileHandle openFile( String sPath) throws FileNotFoundException
    {
        // The raw native value is wrapped without checks. The handle must go back to this class's
        // read, skip and closeFile, which use only lHandle.
        long lHandle = openFileN( sPath);
        return new NixFileHandle( lHandle);
    }

    /** Read from a file
     * @param sFileHandle     The handle of the file to be read
     * @param buf The buffer which the stream of bytes are written into.
     * @param iOffset         The offset which the stream of bytes to be read.
     * @param iLength         The number of bytes to read.
     * @return The number of bytes read.
     * @throws IOException
     */
    public int read( NixFileHandle sFileHandle, byte[] buf, int iOffset, int iLength) throws IOException
    {
        // Passes the raw handle to the native overload; isFile is ignored.
        return read( sFileHandle.lHandle, buf, iOffset, iLength);
    }

    /** Seek an offset of a file
     * @param sFileHandle     The handle of the file to be read
     * @param lOffset         The number of bytes to skip.
     * @return The number of bytes skipped.
     * @throws IOException
     */
    public long skip( NixFileHandle sFileHandle, long lOffset) throws IOException
    {
        return skip( sFileHandle.lHandle, lOffset);
    }

    /** Closes a file
     * @param sFileHandle The handle of the file to be closed.
     */
    public void closeFile( NixFileHandle sFileHandle) throws IOException
    {
        closeFile( sFileHandle.lHandle);
    }

    /** Lists the files of a directory.
     * @param sPath the directory to be listed.
     * @return a NixFileList object containing a list of files in the directory.
     */
    public NixFileList listFiles( String sPath)
    {
        NixFileList nixFiles = new NixFileList();
        listFiles( nixFiles, sPath);

        return nixFiles;
    }

    /**
     * Get the SecurityContext of a file
     *
     * It will be overrided by LinuxUtil just for SELinux.
     * And this function is for general purposes
     */
    public String getSecurityContext( String sPath)
    {
        return NixFileList.DEFAULT_SECURITY_CONTEXT;
    }

    /**
     * Set the SecurityContext of a file
     *
     * It will be override by LinuxUtil
     * And this function is for general purposes
     *
     * @return true if no error
     */
    public boolean setSecurityContext( String sPath, String sSecurityContext)
    {
        return true;
    }

    /**
     * Create a directory
     *
     * It creates the directory and, if requested, applies the uid, guid and mode
     * of the parent of the directory to it.
     * Throws a SecurityException if the directory cannot be created.
     */
    public final boolean mkdir( String sDirectory, boolean bApplyParentModes)
    {
        final File f = new File( sDirectory);
        // mkdir() returns false both when the directory already exists and when it cannot be
        // created. Both cases end in the SecurityException below.
        boolean bSuccess = f.mkdir();

        if( bSuccess && bApplyParentModes)
        {
            // Copying the parent's uid, gid and mode is best effort. Any exception is ignored and
            // the new directory is kept.
            try
            {
                final String sParentPath = f.getParent();
                setFileModePermission( sDirectory, getUID( sParentPath), getGUID( sParentPath), getMode( sParentPath));
            }
            catch( final Exception e)
            {
            }
        }

        // Inform the caller that it fails
        if ( !bSuccess)
        {
            // Failure is reported only by this exception, so a normal return is always true.
            throw new SecurityException( " Permission denied");
        }
        
        return bSuccess;
    }

    /**
     * Manual test where args[0] is the file to inspect. On SELinux-enabled Linux with exactly
     * three arguments, args[1] and args[2] drive the security context checks.
     */
    public static final void main( String args[])
    {
        try
        {
            // Dynamic load class
            Class.forName( "com.ixdaria.afc.util.nix.NixFileList");
            // Loads and initialises both classes up front, so a missing class fails here with
            // ClassNotFoundException.
            Class.forName( "com.ixdaria.afc.util.nix.NixFileList$NixFile");
            System.out.println( "OS full name = " + AppFlags.osFullName + ", arch = " + AppFlags.osArch);

            NixUtil nixUtil = NixUtil.getInstance();
            String sPath = args[ 0];
            NixFile nixFile = nixUtil.getFileStat( sPath);
            System.out.println( "UID of '" + sPath + "' is " + nixFile.getUID());
            System.out.println( "UID of '" + sPath + "' is " + nixUtil.getUID( sPath));
            System.out.println( "GUID of '" + sPath + "' is " + nixFile.getGUID());
            System.out.println( "Mode of '" + sPath + "' is " + nixFile.getMode());

            // Set uid, guid and mode of a file
            String sFile2 = sPath + ".1";
            // Applies the attributes of args[0] to the same path with ".1" appended.
            nixUtil.setFileModePermission( sFile2, nixFile.getUID(), nixFile.getGUID(), nixFile.getMode());
            System.out.println( "Applied uid, guid and mode of " + sPath + " to file " + sFile2);
            nixFile = nixUtil.getFileStat( sFile2);
            System.out.println( "UID of '" + sFile2 + "' is " + nixFile.getUID());
            System.out.println( "UID of '" + sFile2 + "' is " + nixUtil.getUID( sFile2));
            System.out.println( "GUID of '" + sFile2 + "' is " + nixFile.getGUID());
            System.out.println( "Mode of '" + sFile2 + "' is " + nixFile.getMode());

            NixFileHandle sFileHandle = nixUtil.openFile( sPath);
            int iReadSize = 5;
            byte abBuffer[] = new byte[ 1024];
            // read and skip
            System.out.println( "Testing file reading...");
            // Reads at most 5 bytes, yet the whole 1024-byte buffer is printed, including unused
            // zero bytes.
            iReadSize = nixUtil.read( sFileHandle, abBuffer, 0, iReadSize);
            System.out.println( "Bytes read = " + iReadSize);
            String sTest = new String(abBuffer);
            System.out.println( "String read: " + sTest);
            // Skip a few bytes
            long lOffset = 10;
            // The skip result is not checked. The next read starts after however many bytes were
            // actually skipped.
            nixUtil.skip( sFileHandle, lOffset);
            iReadSize = nixUtil.read( sFileHandle, abBuffer, 0, 10);
            System.out.println( "Bytes read = " + iReadSize);
            sTest = new String(abBuffer);
            System.out.println( "String read: " + sTest);
            nixUtil.closeFile( sFileHandle);

            // Testing code for SecurityContext
            // The last 2 args is used for testing
            if ( nixUtil instanceof LinuxUtil)
            {
                LinuxUtil ln = (LinuxUtil) nixUtil;

                if ( ln.isSELinuxEnabled() && (args.length == 3))
                {
                    System.out.println( "Testing SecurityContext...");
                    String sPath1, sPath2, sSecurityContext, sNewSecurityContext;

                    // Test that SecurityContext can be copied from one file to another

                    sPath1 = args[ 1 ];
                    sSecurityContext = ln.getSecurityContext( sPath1);

                    System.out.println( "SecurityContext of '" + sPath1 + "' is " + sSecurityContext);

                    File testFile = new File( sPath1 + ".new");
                    System.out.println( "");

                    // Deleting and recreating the file makes it start with the context a new file
                    // gets by default.
                    testFile.delete();
                    testFile.createNewFile(); // Create new

                    sNewSecurityContext = ln.getSecurityContext( testFile.getPath());
                    System.out.println( "SecCon of '" + testFile.getPath() + "' was " + sNewSecurityContext);

                    ln.setSecurityContext( testFile.getPath(), sSecurityContext);
                    sNewSecurityContext = ln.getSecurityContext( testFile.getPath());

                    System.out.println( "SecCon of '" + testFile.getPath() + "' is " + sNewSecurityContext + " now");
                    System.out.println( "");

                    // Test that sample string values can be set and get

                    sPath2 = args[ 2];
                    sSecurityContext = ln.getSecurityContext( sPath2);
                    System.out.println( "SecCon of '" + sPath2 + "' was " + sSecurityContext);

                    final String TEST_SECURITY_CONTEXT = "user_u:object_r:tmp_t";
                    ln.setSecurityContext( sPath2, TEST_SECURITY_CONTEXT);
                    sSecurityContext = ln.getSecurityContext( sPath2);
                    System.out.println( "SecCon of '" + sPath2 + "' is " + sSecurityContext + " now");

                    // Test that list file can return SecurityContext

                    LinuxFileList nl = new LinuxFileList();
                    // Lists a fixed directory.
                    ln.listFiles( nl, "/home/dev/selinux");
                    String msg;
                    // Each element of the raw list is cast, so an entry that is not a LinuxFile
                    // throws ClassCastException here.
                    for ( LinuxFile lf : (Iterable<LinuxFile>) nl)
                    {
                        msg = lf.getPath() + " " + lf.getSecurityContext();
                        System.out.println( msg);
                    }
                }
            }
        }
        catch ( Exception e)
        {
            System.out.println( e.getMessage());
            e.printStackTrace();
        }
    } 
}
