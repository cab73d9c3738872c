/*
 * Streams caller bytes in blocks onto a VDDK disk handle, or onto an attached output stream. Bytes
 * are staged in a fixed buffer, and each time it fills it is flushed at the current chunk
 * position. Chunks come from the parallel offset and length lists, with chunkIndex and chunkOffset
 * marking progress through them. bytesWritten counts accepted bytes against the sum of the
 * lengths. Metadata goes to the handle on the first write call, and only when no output stream is
 * set, so setOutputStream must be called before the first write. Arguments that fail the
 * constructor check leave the writer unconfigured, with totalSize 0.
 */
package com.ixdaria.afc.vmware.vddk;

import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class DiskStreamWriter
{
	private static final int MINCHUNKSIZE = 8 * 8 * 4;	// block size of 256 bytes
		
	// PRIVATE VARIABLES ============================================================================================
   	private VddkConnection connection = null;
   	private long handle = 0;
   	private ArrayList metadata = null;
   	private ArrayList offsets = null;
   	private ArrayList lengths = null;
   	private long totalSize = 0;
   	private long bytesWritten = 0;
   	private int chunkIndex = 0;
  	private long chunkOffset = 0;
  	private boolean metadataWritten = false;
  	private byte[] buffer;
  	private int bufferPos = 0;
  	private BufferedOutputStream outputStream = null;
  	
	// CONSTRUCTOR ==================================================================================================
	public DiskStreamWriter(VddkConnection connection, long handle, ArrayList metadata,
			ArrayList offsets, ArrayList lengths)
	{
		if((connection != null) && (handle > 0) && 
				(metadata != null) && (metadata.size() != 0) && 
				(offsets != null) && (offsets.size() != 0) && 
				(lengths != null) && (lengths.size() != 0) && 
				(offsets.size() == lengths.size()))
		{			
			this.connection = connection;
			this.handle = handle;
			this.metadata = metadata;
			this.offsets = offsets;
			this.lengths = lengths;	
			Iterator it = lengths.iterator();
			while (it.hasNext())
			{	// calculate the total required size the allocate the buffer
				this.totalSize += ((Long) it.next()).longValue();
			}
		    // The buffer length comes from getBlockLength of MINCHUNKSIZE, so it can differ from
		    // the 256-byte cap used for each VDDK write.
		    this.buffer = new byte[(int) VddkHelper.getBlockLength(this.connection, this.handle, MINCHUNKSIZE)];
		}
	}
	
	// PUBLIC METHODS ===============================================================================================	
	public void setOutputStream(BufferedOutputStream outputStream)
	{
		this.outputStream = outputStream;
	}
		
	public long getTotalSize()
	{
		return this.totalSize;
	}
	
	public long getBytesWritten()
	{
		return this.bytesWritten;
	}
	
  	public boolean isComplete()
  	{
  		return (getBytesWritten() >= getTotalSize());
  	}
  	
	public int write(byte[] b, int off, int len) throws VddkException
	{		
		return writeChunks(b, off, len, 0);	
	}

    /**
     * Fills the buffer, flushes it when full, then recurses on the rest of the input, adding the
     * accepted count to ret. Example: with a 256-byte buffer holding 200 bytes, a 100-byte call
     * copies 56 bytes and flushes. It then recurses with 44 bytes at off + 56 and returns 100.
     */
    private int writeChunks(byte[] b, int off, int len, int ret) throws VddkException
    {	// main chunk writing method	
		if (!this.metadataWritten) 
		{
			try 
			{
				// The flag is set before the write, so the metadata step is attempted at most once
				// per writer even if writeMetaData throws.
				this.metadataWritten = true;
				if (this.outputStream == null) 
				{
					VddkHelper.writeMetaData(this.connection, this.handle, this.metadata);
				}
			}
			catch (Exception e)
			{
				throw new VddkException("Fail to write meta data (VDDK)", e);
			}
		}

		// sanity check
		if ((b == null) || (off < 0) || (off >= b.length) || (len <= 0) || ((len - off) > b.length))
		{	// illegal param
			return ret;				
		}

  		// Once all chunks are used, or bytesWritten reaches the sum of the lengths, no more bytes
  		// are taken and the caller gets a count below len.
  		if ((chunkIndex < 0) || (chunkIndex >= offsets.size()) || (isComplete()))
  		{	// either EOF or invalid chunk index
  			return ret;
  		}
  		
  		// add stream content to present buffer
  		int remaining = this.buffer.length - this.bufferPos;
  		// Input that does not fill the buffer is only staged; nothing reaches the disk or the
  		// stream until a later call fills the buffer.
  		if (len < remaining)
  		{	// requested less data than buffer.length - pointer
  			System.arraycopy(b, off, this.buffer, this.bufferPos, len);
  			this.bufferPos += len;
  			this.bytesWritten += len;
  			return ret + len;
  		}
  		// fill buffer to end
  		System.arraycopy(b, off, this.buffer, this.bufferPos, remaining);
  		this.bufferPos += remaining;   
  		this.bytesWritten += remaining;
  		ret += remaining;
  		if (this.bufferPos >= this.buffer.length)
  		{	// buffer is full
  			try
  			{
  				long offset = VddkHelper.getBlockSize(this.connection, this.handle, ((Long) offsets.get(chunkIndex)).longValue());
  				long chunkLength = VddkHelper.getBlockOffset(this.connection, this.handle, ((Long) lengths.get(chunkIndex)).longValue()) - this.chunkOffset;
  				long bufferLength = MINCHUNKSIZE;
  				// The last piece of a chunk may be shorter than 256 bytes, so the write length is
  				// clipped to what is left of the chunk.
  				if (chunkLength < bufferLength)
  				{	// adjust length
  					bufferLength = chunkLength;
  				}
  				if (this.outputStream != null) 
  				{
  					// The stream path writes the whole buffer, while the VDDK path writes
  					// bufferLength bytes at the chunk position.
  					this.outputStream.write(this.buffer, 0, this.buffer.length);
  				}
  				else 
  				{
  					VddkHelper.writeBlock(this.connection, this.handle, offset + this.chunkOffset, bufferLength, this.buffer);	 
  				}
  				this.bufferPos = 0;
  				if (chunkLength - bufferLength <= 0)
  				{   // chunk has been written completely, so we move on to the next chunk's header
					VddkHelper.logMessage(this.connection, "VDDK DiskStreamWriter - Offset: "         + offsets.get(chunkIndex)
															  +  " , Length: "                         + lengths.get(chunkIndex)
															  + " , Total Size: "                      + this.totalSize
															  + " , Current Size: "                    + this.bytesWritten);
					chunkIndex++;
	  		  		this.chunkOffset = 0;
	  		  		// When a chunk ends, the bytes beyond the part that chunk consumed are moved
	  		  		// to the front of the buffer to start the next chunk. Example: with a 256-byte
	  		  		// buffer and leftOver 100, bufferPos becomes 156 and bytes 100 to 255 move to
	  		  		// positions 0 to 155.
	  		  		int leftOver = (int) VddkHelper.getBlockLength(this.connection, this.handle, bufferLength);
	  		  		this.bufferPos = this.buffer.length - leftOver;
	  		  		if (this.bufferPos > 0)
	  		  		{	// something left, pos original data to the buffer begin
	  		  			System.arraycopy(this.buffer, leftOver, this.buffer, 0, this.bufferPos);
	  		  		}
  				}
  				else
  				{   // chunk has yet to be written completely, so we move on to the remainder of this chunk
  					this.chunkOffset += bufferLength;
  				}
  			}      
  			catch (Exception e)
  			{
  				throw new VddkException(e.getMessage(), e);
  			}			
  		}
  		if ((len - remaining) > 0)
  		{	// write next chunk
  			return writeChunks(b, off + remaining, len - remaining, ret);
  		}
  		return ret;
    	}    
}
