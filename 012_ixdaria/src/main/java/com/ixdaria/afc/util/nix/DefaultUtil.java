package com.ixdaria.afc.util.nix;

import com.ixdaria.afc.util.nix.NixFileList.NixFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Pure-Java fallback for platforms without the native library. Here uid, gid and mode are always
 * reported as -1.
 */
public class DefaultUtil extends NixUtil
{
    /** Constructor
     *
     */
    public DefaultUtil()
    {
        // Passing false keeps the native library unloaded. None of the overrides in this class
        // call native methods.
        super( false);
    }
    
    /** Gets the stat of the path
     * 
     */
    public final NixFile getFileStat( String sPath) throws IOException
    {
        File file = new File( sPath);
        
        // The link flag is true whenever the absolute and canonical forms differ, so a symlinked
        // parent directory also sets it. A missing path gives size 0 and time 0. A
        // getCanonicalPath failure propagates as IOException.
        return new NixFile(
            sPath, file.isDirectory(), !file.getAbsolutePath().equals( file.getCanonicalPath()), 
            file.length(), file.lastModified());         
    }

    /** Gets the uid of the path
     * @return -1 for non-supported platform.
     */
    public final int getUID( String sPath)
    {
        return -1;
    }
    
    /** Gets the guid of the path
     * @return -1 for non-supported platform.
     */
    public final int getGUID( String sPath)
    {
        return -1;
    }
    
    /** Gets the mode of the path
     * @return -1 for non-supported platform.
     */
    public final int getMode( String sPath)
    {
        return -1;
    }
    
    /** Lists files of a path
     * 
     */
    public final void listFiles( NixFileList nixFiles, String sPath)
    {
        // listFiles() returns null when sPath is not a directory or cannot be read. The list is
        // then left unchanged.
        File fListFiles[] = ( new File( sPath)).listFiles();
        
        for ( int i = 0; fListFiles != null && i < fListFiles.length; i++)
        {
            // An entry that fails is logged and skipped. The remaining entries are still appended
            // after any existing contents.
            try {
                nixFiles.addFile(
                    fListFiles[ i].getAbsolutePath(), -1, -1, -1,
                    fListFiles[ i].isDirectory(), 
                    !fListFiles[ i].getAbsolutePath().equals( fListFiles[ i].getCanonicalPath()), 
                    fListFiles[ i].length(), fListFiles[ i].lastModified());
            } catch ( IOException e) {
                System.out.println( "Cannot get CanonicalPath of file " + sPath + ". Exception = " + e);
            }
        }        
    }
    
    /** Sets uid, guid and mode of a file for non-supported platform.
     * Do nothing.
     */
    public final void setFileModePermission( String sPath, int uid, int guid, int mode)
    {
        // Does nothing
    }    

    /** Open a file with read permission
     * @param sPath the path of the file being opened.
     * @return a NixFileHandle containing handle of the file.
     */
    public final NixFileHandle openFile( String sPath) throws FileNotFoundException
    {
        // The handle carries only the stream and lHandle stays 0. It must go back to this class's
        // read, skip and closeFile.
        return new NixFileHandle( new FileInputStream( sPath));
    }

    public final boolean isLink( String sPath) throws IOException
    {
        File file = new File( sPath);
        
        return !file.getAbsolutePath().equals( file.getCanonicalPath());
    }
    
    /** Read from a file
     * @param sFileHandle     The handle of the file to be read
     * @param buf The buffer which the stream of bytes are written into.
     * @param iOffset         The offset which the stream of bytes to be read.
     * @param iLength         The number of bytes to read.
     * @return The number of bytes read.
     * @throws IOException
     */
    public final int read( NixFileHandle sFileHandle, byte[] buf, int iOffset, int iLength) throws IOException
    {
        // Returns -1 at end of stream, and may return fewer bytes than iLength.
        return sFileHandle.isFile.read( buf, iOffset, iLength);
    }
    
    /** Seek an offset of a file
     * @param sFileHandle     The handle of the file to be read
     * @param iOffset         The number of bytes to skip.
     * @return The number of bytes skipped.
     * @throws IOException
     */
    public final long skip( NixFileHandle sFileHandle, long iOffset) throws IOException
    {
        // May skip fewer bytes than asked, for example near end of file.
        return sFileHandle.isFile.skip( iOffset);
    }    
    
    /** Closes a file
     * @param sFileHandle The handle of the file to be closed.
     */
    public final void closeFile( NixFileHandle sFileHandle) throws IOException
    {
        // A handle built from a native value has no stream, so there is nothing to close.
        if ( sFileHandle.isFile != null)
        {
            sFileHandle.isFile.close();
        }
    }

    /** Lists the files of a directory.
     * @param sPath the directory to be listed.
     * @return a NixFileList object containing a list of files in the directory.
     */
    public final NixFileList listFiles( String sPath)
    {
        NixFileList nixFiles = new NixFileList();
        listFiles( nixFiles, sPath);
        
        return nixFiles;
    }
}
