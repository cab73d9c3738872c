package com.ixdaria.afc.vmware.vddk;

import java.util.ArrayList;
import java.util.Iterator;

public class DiskStreamReader
{
   	// PRIVATE VARIABLES ============================================================================================
   	private VddkConnection connection = null;
   	private long handle = 0;
   	private ArrayList offsets = null;
   	private ArrayList lengths = null;
   	private long totalSize = 0;
   	private long currentSize = 0;
   	private int chunkIndex = 0;
  	private long chunkOffset = 0;
  	private byte[] buffer = null;
  	private int bufferPos = 0;
  	
	private static final int MINCHUNKSIZE = 8 * 8 * 4;	// block size of 256 bytes

	// CONSTRUCTOR ==================================================================================================
	public DiskStreamReader(VddkConnection connection, long handle, 
			ArrayList offsets, ArrayList lengths)
	{
		if((connection != null) && (handle > 0) && 
			(offsets != null) && (offsets.size() != 0) && 
			(lengths != null) && (lengths.size() != 0) && 
			(offsets.size() == lengths.size()))
		{			
			this.connection = connection;
			this.handle = handle;
			this.offsets = offsets;
			this.lengths = lengths;	
			Iterator it = lengths.iterator();
			while (it.hasNext())
			{	// calculate the total required size
				this.totalSize += ((Long) it.next()).longValue();
			}
		}
	}

	// PUBLIC METHODS ===============================================================================================	

	public long getTotalSize()
	{
		return this.totalSize;
	}
	
	public long getCurrentSize()
	{
		return this.currentSize;
	}
	
  	public boolean isComplete()
  	{
  		return (getCurrentSize() >= getTotalSize());
  	}
  	
    public int read(byte[] b, int off, int len) throws VddkException
	{		
		return readChunks(b, off, len, 0);	
  	}
	
	private int readChunks(byte[] b, int off, int len, int ret) throws VddkException
	{	// main chunk reading method	
		// sanity check
		if ((b == null) || (off < 0) || (off >= b.length) || (len <= 0) || ((len - off) > b.length))
		{	// illegal param
			return ret;				
		}

		// get data from previous buffer
		int remaining = 0;
		if (this.buffer != null)
		{
			remaining = this.buffer.length - this.bufferPos;
			if (len < remaining)		
			{	// requested less data than buffer.length - pointer
				System.arraycopy(this.buffer, this.bufferPos, b, off, len);
				this.bufferPos += len;
				this.currentSize += len;
				return ret + len;
			}
			else
			{	// read all data from the current buffer
		  		System.arraycopy(this.buffer, this.bufferPos, b, off, remaining);
		  		ret += remaining;
		  		this.currentSize += remaining;
		  		this.buffer = null;	
		  		this.bufferPos = 0;
			}			
		} 
		// get now content from current chunk
		if ((chunkIndex < 0) || (chunkIndex >= offsets.size()) || (isComplete()))
  		{	// either EOF or invalid chunk index
  			return ret;
  		}
  		try
  		{
			long offset = VddkHelper.getBlockSize(this.connection, this.handle, ((Long) offsets.get(chunkIndex)).longValue());
			long chunkLength = VddkHelper.getBlockOffset(this.connection, this.handle, ((Long) lengths.get(chunkIndex)).longValue()) - this.chunkOffset;
			long bufferLength = MINCHUNKSIZE;
			if (chunkLength < bufferLength)
			{	// adjust length
				bufferLength = chunkLength;
			}
			this.buffer = VddkHelper.readBlock(this.connection, this.handle, offset + this.chunkOffset, bufferLength);
			if (this.buffer == null)
			{
				throw new VddkException("Fail to read data (VDDK)");
			} 
			else
			{
				if (chunkLength - bufferLength <= 0)
				{   // chunk has been read completely, so we move on to the next chunk's header
					VddkHelper.logMessage(this.connection, "VDDK DiskStreamReader - Offset: "         + offsets.get(chunkIndex)
															  +  " , Length: "                         + lengths.get(chunkIndex)
															  + " , Total Size: "                      + this.totalSize
															  + " , Current Size: "                    + this.currentSize);
					chunkIndex++;
	  		  		this.chunkOffset = 0;
				}
				else
				{   // chunk has yet to be read completely, so we move on to the remainder of this chunk
					this.chunkOffset += bufferLength;
				}	
			}  
  		}      
  		catch (Exception e)
		{
			throw new VddkException(e.getMessage(), e);
		}			
  		if ((len - remaining) > 0)
  		{	// read next chunk
  			return readChunks(b, off + remaining, len - remaining, ret);
  		}
		return ret;
	}
}
