package com.ixdaria.ani.fsutil;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Mac implementation of the {@link FolderIterator} backed by native calls
 */
public class FolderIteratorMac extends FolderIterator
{
	private long lNativeFileHandle = -1L;
	private String sPreFetched = null;
	/**
	 * hasNext prefetches one name, and next hands it out and clears it.
	 */
	private boolean bHasNextCalled = false;
	private String sPath;
	private boolean bClosed = false;
	
	private static boolean bLoaded = false;
	// passed to the parent constructor so that it loads the native library
	private static boolean bLoadNativeLibrary = true; // True - native, false - java

	public FolderIteratorMac(String sPath)
	{
		super(sPath, bLoadNativeLibrary);
		
		if (FI_DEBUG)
		{
			System.out.println("[FolderIteratorMac.init] Using Mac native implementation which loads only the current file object into memory");
		}
		
		// Made absolute before it is handed to the native calls.
		this.sPath = (new File(sPath)).getAbsolutePath();
		bClosed = false; // this will be set to true when we reach last element
	}

	/**
	 * Returns the native handle, or -1L on failure; the first entry name is written to sFirstFile.
	 */
    public native long getFirstFile(String sPath, StringBuffer sFirstFile) throws IOException;
	
    /**
	 * Returns the next entry name, or null when there are no more entries.
	 */
    public native String getNextFile(long lNative_fdFile, String sPath);
	
	public native void closeFileHandle(long lNative_fdFile);
	
    public final boolean hasNext()
    {
    	bHasNextCalled = true;
    	
		if (sPreFetched != null)
    		return true;

		if (bClosed)
			return false;

		// -1L means the folder is not yet open. The first hasNext opens it and prefetches the
		// first name.
		if (lNativeFileHandle == -1L)
		{
			StringBuffer sFirstFile = new StringBuffer(32);
			try
			{
				lNativeFileHandle = getFirstFile(sPath, sFirstFile);
			}
			catch (IOException e)
			{
				// A failed open reports no elements but leaves the handle at -1L and bClosed
				// false, so the next hasNext tries to open again.
				return false;
			}
			if (lNativeFileHandle != -1L)
				sPreFetched = sFirstFile.toString();
		}
		else // get next file
		{
			 sPreFetched = getNextFile(lNativeFileHandle, sPath);
			 if (sPreFetched == null)
			 {
			 	close();
			 }
		}
		return (sPreFetched != null);
    }
    
    public final Object next()
    {
		// next triggers hasNext itself whenever no name is prefetched, so next works without a
		// preceding hasNext.
		if (sPreFetched == null)
			this.hasNext();
		if (sPreFetched == null)
    		throw new NoSuchElementException("[FolderIteratorMac.next] No more elements");
		String sString = sPreFetched;
		sPreFetched = null;
		return sString;
    }
    
	public final void close()
	{
		if ((lNativeFileHandle != -1L) && (!bClosed))
		{
			this.closeFileHandle(lNativeFileHandle);
			lNativeFileHandle = -1L;
			bClosed = true;
		}
	}

}
