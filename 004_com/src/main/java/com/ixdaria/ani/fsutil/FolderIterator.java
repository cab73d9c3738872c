/*
 * Iterates over the names of a folder's direct entries, returning one String per next call.
 * getInstance picks a native platform subclass or this class's own fallback. The fallback reads
 * the whole listing up front with File.listFiles and walks it with an index. close, also called
 * from finalize, is a no-op here and is overridden by the native subclasses. Two system
 * properties, read once at class load, enable debug output and force the fallback.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.SystemInfo;

import java.io.File;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A folder iterator that does the same as {@link java.io.File#listFiles()} without
 * needing to read all the entries in the folder.
 */
public class FolderIterator implements Iterator
{
	protected static final String FI_DEBUG_PROPERTY = "com.ixdaria.ani.fsutil.FolderIterator.debug";
	protected static final String FI_JAVA_ONLY_PROPERTY = "com.ixdaria.ani.fsutil.FolderIterator.javaOnly";
	protected static final boolean FI_DEBUG = "true".equalsIgnoreCase(System.getProperty(FI_DEBUG_PROPERTY));
	/**
	 * When true, getInstance always returns the listFiles fallback, whatever the platform.
	 */
	protected static final boolean JAVA_ONLY = "true".equalsIgnoreCase(System.getProperty(FI_JAVA_ONLY_PROPERTY));
	
	/**
	 * Snapshot of the folder's entries; it is null when listFiles fails or the path is not a
	 * directory, which makes hasNext false at once.
	 */
	private File[] afElements;
	private int iIdx;

	private static boolean bLoaded = false;

	protected FolderIterator()
	{
	}
	
	/**
	 * With bNative true, only the native library is loaded and afElements stays null, leaving
	 * iteration to a subclass; with false, the listing is read here.
	 */
	protected FolderIterator(String sPath, boolean bNative)
	{
		if (bNative)
		{
			new NativeLibLoader();
		}
		else // fall back to java implementation
		{
			File fFolder = new File(sPath);
			afElements = fFolder.listFiles(); // this will read all children and so become the 
									// bottleneck in terms of memory and time
			iIdx = 0;
		}
		
		if (FI_DEBUG)
		{
			System.out.println("[FolderIterator.init] Using java File.listFiles() which loads all file objects into memory");
		}
	}

    public static final FolderIterator getInstance(String sPath)
    {
    	return getInstance(sPath, false);
    }
    
    /**
     * Uses the platform native implementation unless JAVA_ONLY is set or bNative is true,
     * in which case java File.listFiles() is used
     */
    public static final FolderIterator getInstance(String sPath, boolean bNative)
    {
    	// Earlier checks win, so a platform flagged both Unix-like and Mac gets FolderIteratorNix.
    	if (!JAVA_ONLY && !bNative)
    	{
        	if (SystemInfo.isApplet)
        		return new FolderIterator(sPath, false);
        	if (SystemInfo.isWindows)
        		return new FolderIteratorWin(sPath);
        	if (SystemInfo.isUnixLike)
        		return new FolderIteratorNix(sPath);
        	if (SystemInfo.isMac)
        		return new FolderIteratorMac(sPath);
        	
        	return new FolderIterator(sPath, false); // this also covers unrecognized OS
    	}
        
        return new FolderIterator(sPath, false);
    }
    
    public boolean hasNext()
    {
    	if ((afElements != null) && (iIdx < afElements.length))
    		return true;
    	return false;
    }
    
    public Object next()
    {
    	if ((afElements == null) || (iIdx == afElements.length))
    		throw new NoSuchElementException("[FolderIterator.next] No more elements");
    	
		// Returns the bare entry name, not the File, so callers resolve it against the folder
		// themselves, as main does.
		return afElements[iIdx++].getName();
    }
    
    public final void remove()
    {
    	throw new UnsupportedOperationException("[FolderIterator.remove] not supported");
    }

    public void close()
    {
    	// do nothing
    }

	/**
	 * Runs close when the object is collected without an explicit close.
	 */
	protected final void finalize()
	{
		this.close();
	}

	///////////////////////////////
	//// Test Methods          ////
	///////////////////////////////
	public static final void main(String[] asArg)
	{
		System.out.println("[FolderIterator.main] Start");
		
		String sPathName = asArg[0];
		File fDir = new File(sPathName);
        FolderIterator iter = FolderIterator.getInstance(sPathName);
        
        // Counts top-level entries plus those one level down, e.g. two files and a subfolder
        // holding three files gives 6.
        int iCount = 0;
        while (iter.hasNext())
        {
        	String sFileName = (String)iter.next();
        	
			File fThis = new File(fDir, sFileName);
			System.out.println("[FolderIterator.main] " + fThis.getPath());
        	
        	if (fThis.isDirectory())
        	{
        		// test another FolderIterator within this iteration
        		FolderIterator iter2 = FolderIterator.getInstance(fThis.getAbsolutePath());
                while (iter2.hasNext())
                {
                	String sSubFileName = (String)iter2.next();
                	
        			File fSubThis = new File(fThis, sSubFileName);
        			System.out.println("[FolderIterator.main] Child of " + fThis.getAbsolutePath() + ": " + fSubThis.getPath());
        			
        			iCount++;
                }
                iter2.close();
        	}
        	
        	iCount++;
        }
        
        iter.close();
        System.out.println("[FolderIterator.main] End");
        System.out.println("[FolderIterator.main] Number of files = " + iCount);
    }

}
