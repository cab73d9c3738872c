package com.ixdaria.ani.fsutil;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Unix implementation of the {@link FolderIterator} backed by native calls
 */
public class FolderIteratorNix extends FolderIterator
{
	private long lNativeFileHandle = -1L;
	private String sPreFetched = null;
	private boolean bHasNextCalled = false;
	private String sPath;
	private boolean bClosed = false;
	
	// passed to the parent constructor so that it loads the native library
	private static boolean bLoadNativeLibrary = true; // True - native, false - java

	public FolderIteratorNix(String sPath)
	{
		super(sPath, bLoadNativeLibrary);
		
		if (FI_DEBUG)
		{
			System.out.println("[FolderIteratorNix.init] Using Nix native implementation which loads only the current file object into memory");
		}
		
		// Made absolute before it is handed to the native calls.
		this.sPath = (new File(sPath)).getAbsolutePath();
		bClosed = false; // this will be set to true when we reach last element
	}

	/**
	 * Returns the native handle, or -1L on failure; the first entry name is written to sFirstFile.
	 */
    public native long getFirstFile(String sPath, StringBuffer sFirstFile) throws IOException;
	
    public native String getNextFile(long lNativeFileHandle, String sPath);
	
	public native void closeFileHandle(long lNativeFileHandle);
	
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
				// An open failure reports no elements. The handle stays -1L.
				return false;
			}
			if (lNativeFileHandle != -1L)
				sPreFetched = sFirstFile.toString();
		}
		else // get next file
		{
			 sPreFetched = getNextFile(lNativeFileHandle, sPath);
		}
		
		// Unlike the Mac and Windows versions, a failed first open also sets bClosed here, so it
		// is never retried.
		if (sPreFetched == null)
		{
			close();
		 	bClosed = true;
		}
		
		return (sPreFetched != null);
    }
    
    public final Object next()
    {
		// Triggers hasNext itself whenever no name is prefetched, so calling hasNext first is optional.
		if (sPreFetched == null)
			this.hasNext();
		if (sPreFetched == null)
    		throw new NoSuchElementException("[FolderIteratorNix.next] No more elements");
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
