/*
 * A buffered random-access file that reports its seeks, writes and close to a FreezeManager owner
 * and, while frozen, saves the current bytes of a region before they are overwritten. The saved
 * copies go to a companion file at path + ".tmp". That file has a 64-byte header, then entries
 * made of a 48-byte header (file offset, length, four reserved longs) followed by the saved bytes,
 * and frozenBlocks indexes those entries in memory. Frozen state is set only when the constructor
 * finds a current .tmp file. writeAt does the copy-before-write and then writes through the
 * tracked path, and flushes are bracketed by owner.prepareFlush and owner.completeFlush.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/*
 * Buffered file that can keep copies of overwritten blocks in a companion ".tmp" file while frozen.
 */
public class 
   BufferedFreezeFile extends RandomAccessBuffer implements FileTracing
{
   private boolean                 closed = false;

   private FreezeManager           owner;

   private String                  path;

   private boolean                 tracked = true;

   /**
    * Set from the JVM system property named here; when true, each block saved or reloaded is
    * printed to the console.
    */
   public static final boolean     FREEZE_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.freeze.debug"));

   private String                  tempPath;

   private boolean                 frozen = false;

   private RandomAccessBuffer      tempFile;

   /**
    * Third long of the .tmp header, read only when a frozen state is resumed; it stays -1
    * otherwise.
    */
   private long                    frozenLength = -1;

   /**
    * Blocks saved so far, matched through FrozenBlockComparator; writeAt saves a region only when
    * no matching block is listed.
    */
   private FrozenBlockList         frozenBlocks = new FrozenBlockList(new FrozenBlockComparator
   (this));
   

   BufferedFreezeFile(FreezeManager owner, String path, String mode, RandomAccessBuffer snapshotRaf, int buffer, boolean tracked, int size, int min, boolean sync) throws IOException
   {
	  super(new File(path), mode, buffer, -1, size, sync, min);

	  if (TRACE)
      {
         DebugLog.log(DateFormatter.getTimestamp() + Thread.currentThread().getName() + " Opening RAF " + path);
      }

      this.owner = owner;
      this.path = path;
      this.tracked = tracked;

      // The companion name is fixed: a file data.db gets data.db.tmp.
      tempPath = path + ".tmp";
      File f = new File(tempPath);
      if (f.exists())
      {
    	 RandomAccessFile temp = new RandomAccessFile(f, "r");
         try
         {

         boolean exists = true;
         // A .tmp file of 64 bytes or less holds no entry and is treated as absent, so it is
         // deleted.
         if (f.length() <= 8 * 8)
         {
            exists = false;
         }
         else
         {
            long felt0 = temp.readLong();
            long felt1 = temp.readLong();
            // The second header long is compared with the owner's freeze time; a smaller stored
            // value marks a copy from an earlier freeze, which is deleted.
            if (owner.getFreezeTime() > felt1)
            {
               exists = false;
            }
         }

         if (exists)
         {
         	frozenLength = temp.readLong();

            // Entries run back to back from byte 64. Example: an entry at 64 with len 4096 has its
            // data at 112, and the next entry starts at 64 + 48 + 4096 = 4208.
            for (long pos = 8 * 8; pos < f.length(); )
            {
            	temp.seek(pos);
            	
            	long snapshotAddr = temp.readLong();
            	// tempAddr points past the 48-byte entry header to the saved bytes; only the first
            	// two header longs of each entry are read.
            	long tempAddr = pos + 8 * 6;
            	long llen = temp.readLong();
            	int len = (int)llen;
            	
            	if (FREEZE_DEBUG)
            		System.out.println("Getting frozen block, addressTo = " + tempAddr + ", addressFrom = " + snapshotAddr + ", lReadSize = " + llen + ", iReadSize = " + len);
            	
            	frozenBlocks.add(new FrozenBlock(this, snapshotAddr, tempAddr, len));
            	
            	pos = pos + 8 * 6 + len;
            }
            
            temp.close();
            
            // Reopened through the owner in read-write mode, so writeAt can append new entries
            // after the reloaded ones.
            tempFile = owner.openFile(tempPath, "rw", true);
            frozen = true;
         }
         else
         {
            temp.close();
            owner.deleteFile(f.getAbsolutePath());
        
         }
         }
         finally
         {
            // Reached on every path, so the reader is released even if a read above throws.
            temp.close();
         }
      }
   }
   
   public final void seek(long pos)
   {
   	super.seek(pos);

   	// Reported only when tracking is not suspended, the owner exists and is tracking, and this
   	// file is tracked; the seek itself always happens.
   	if (!trackingSuspended && owner != null && owner.isTracking() && tracked)
   	{
   		owner.trackSeek(path, pos);
   		
   	}

   }

   public final void write(byte[] buffer, int offset, int length)
   {
   	super.write(buffer, offset, length);

   	if (!trackingSuspended && owner != null && owner.isTracking() && tracked)
   	{
   		owner.trackWrite(this, path, buffer, offset, length, true);
      
   	}

   }

   public final void close()
   {
   	if (TRACE)
   	{
   		DebugLog.log(DateFormatter.getTimestamp() + Thread.currentThread().getName() + " Closing RAF " + path);
   	}

   	// The TRACE log above runs on every call, but repeated closes stop here.
   	if (closed)
   	{
   		// may be called more than once
   		return;
   	}

   	try
   	{
   		super.close();

   	}
   	finally
   	{
   		// Cleanup sits in finally, so the .tmp file is closed and the owner is notified even when
   		// the base close throws.
   		if (frozen)
   		{
   			frozenBlocks.clear();
   			tempFile.close();
   		
   		}
   		
   	   closed = true;

   	   if (owner.isTracking())
   	   {
   	   	long lastModified = new File(path).lastModified();

   	   	// Tracked files report a close with FileAction.UPDATE; untracked ones report only their
   	   	// last-modified time.
   	   	if (tracked)
   	   	{
   	   		owner.trackClose(path, lastModified, FileAction.UPDATE, 0l, null, tracked);
   	   	}
   	   	else
   	   	{
   	   		owner.trackModified(path, lastModified);
   	  	
   	   	}

   	   }
   	}
   }
   
    protected final void positionForWrite(long lOffset, boolean blImpactFileLength)
    {
   	super.setPosition(lOffset);

    	// Only seeks for writes that affect file length are reported.
    	if (owner.isTracking() && tracked && blImpactFileLength)
    	{
    		owner.trackSeek(path, lOffset);
    		
    	}
    }

    protected final void writeBuffer(byte[] abBuffer, int iOffset, int iLength)
    {
		writeTracked(abBuffer, iOffset, iLength, true);
    }
    
    protected final void writeTracked(byte[] abBuffer, int iOffset, int iLength, boolean blImpactFileLength)
    {
  	    super.writeBuffer(abBuffer, iOffset, iLength);

		if (owner.isTracking() && tracked)
	   	{
	   		// The owner gets its own copy of the written range, so later reuse of abBuffer by the
	   		// caller cannot change what was reported.
	   		byte[] b = new byte[iLength];
	   		System.arraycopy(abBuffer,iOffset,b,0,iLength);
	    	
	    	owner.trackWrite(this, path, b, 0, iLength, blImpactFileLength);
	   	   
	    }
    }

    /**
     * Exceptions from prepareFlush are printed and swallowed; nothing propagates to the caller.
     */
    protected final void beforeFlush()
    {
        try
        {
        	owner.prepareFlush();
        	
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
        }
    }

    protected final void afterFlush()
    {
        try
        {
        	// The .tmp file is flushed before completeFlush, so saved copies are flushed before
        	// the owner is told the flush finished.
        	if (tempFile != null)
        		tempFile.flush();
        	owner.completeFlush();
        	
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
        }
    }
    
    protected final void writeAt(long lFileOffset, byte[] abBuffer, int iOffset, int iLength, boolean blImpactFileLength)
    {
    	// Copy-before-write: while frozen, a region with no listed block first has its current
    	// bytes read and appended to the .tmp file.
    	if(frozen && frozenBlocks.indexOf(new FrozenBlock(this, lFileOffset, 0, 0)) < 0)
    	{

    		byte[] copy = new byte[iLength];
    		// Reads the bytes about to be replaced directly through the base class, before the new
    		// data lands.
    		super.readAt(lFileOffset, copy, 0, iLength);
    		
    		long tempAddr;
    		if (tempFile != null)
    		{
    			// Taking the length as the entry address and writing the whole entry happen under
    			// one lock on tempFile, so two writers using that lock cannot interleave entries.
    			synchronized (tempFile)
    			{
    				tempAddr = tempFile.getLength();
    				tempFile.seek(tempAddr);
    				tempFile.writeLong(lFileOffset);
    				tempFile.writeLong(iLength);
        			if (FREEZE_DEBUG)
        				System.out.println("Freezing block, addressTo = " + tempAddr + ", addressFrom = " + lFileOffset + ", len = " + iLength);    				
    				// reserved header fields
    				tempFile.writeLong(0);
    				tempFile.writeLong(0);
    				tempFile.writeLong(0);
    				tempFile.writeLong(0);
    				
    				tempFile.write(copy, 0, iLength);
     			}

    			// The stored address is the data start, past the 48-byte header, which matches
    			// what the constructor computes on reload.
    			frozenBlocks.add(new FrozenBlock(this, lFileOffset, tempAddr + 8 * 6, iLength));
    		}
    	}
    	
    	// The real write happens only after any saved copy is in place.
    	positionForWrite(lFileOffset, blImpactFileLength);
    	writeTracked(abBuffer, iOffset, iLength, blImpactFileLength);
    
    }

    public final void setBufferSize(int bufSize)
    {
    	// While frozen the buffer size stays fixed and requests are ignored.
    	if (frozen)
    	{
    		if (FREEZE_DEBUG)
    			System.out.println("File " + file.getAbsolutePath() + " is frozen, so buffer size is not set to " + bufSize + ". Current buffer size = "+ bufferSize);
    		return;
    	}
    	super.setBufferSize(bufSize);
    }
}
