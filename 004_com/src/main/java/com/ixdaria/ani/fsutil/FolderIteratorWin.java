package com.ixdaria.ani.fsutil;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * This will be the Windows implementation of the {@link FolderIterator} which reads
 * thru the entries in the Folder without loading all entries
 */
class FolderIteratorWin extends FolderIterator
{
	private long lNativeFileHandle = -1L;
	private String sPreFetched = null;
	private boolean bHasNextCalled = false;
	private String sPath;
	private boolean bClosed = false;
	
	// passed to the parent constructor so that it loads the native library
	private static boolean bLoadNativeLibrary = true; // True - native, false - java

	public FolderIteratorWin(String sPath)
	{
		super(sPath, bLoadNativeLibrary);
		
		if (FI_DEBUG)
		{
			System.out.println("[FolderIteratorWin.init] Using Windows native implementation which loads only the current file object into memory");
		}
		
		// The path is kept as given, not made absolute as in the Mac and Unix versions.
		this.sPath = sPath;
		bClosed = false; // this will be set to true when we reach last element
	}

	/**
	 * Returns the native handle, or -1L on failure; the first entry name is written to sFirstFile.
	 */
    public native long getFirstFile(String sPath, StringBuffer sFirstFile) throws IOException;
	
    /**
	 * Returns the next entry name, or null when there are no more entries.
	 */
    public native String getNextFile(long lNative_fdFile);
	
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
			 // The Windows native call takes only the handle, not the path.
			 sPreFetched = getNextFile(lNativeFileHandle);
			 if (sPreFetched == null)
			 {
			 	close();
			 }
		}
		return (sPreFetched != null);
    }
    
    public final Object next()
    {
		// When nothing is prefetched, next calls hasNext itself to fetch the following name.
		if (sPreFetched == null)
			this.hasNext();
		if (sPreFetched == null)
    		throw new NoSuchElementException("[FolderIteratorWin.next] No more elements");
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
