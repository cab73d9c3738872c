package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.obc.VmDisk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Delivers the encoded header plus metadata from buffer first, then disk content from reader. If
 * the disk fails to open, every read throws.
 */
public class VddkDiskInputStream extends InputStream
{
	// Disk name reference
	private String diskName;

	/**
	 * Index into buffer only; reader tracks its own position.
	 */
	private int position = 0;
	
	private byte[] buffer = null;
	private VmDisk disk = null;
	private VddkSource reader = null;

	private boolean opened = false;
	private boolean closed = false;

	public void close()
	{
		if (!(closed))
		{
			closed = true;
			
			// Close JNI disk
			if (disk != null)
			{
				disk.close();
			}

			reader = null;
			disk = null;
			buffer = null;
		}
	}

	/**
	 * Skips nothing and always returns 0.
	 */
	public long skip(long len)
	{
		return 0;
	}

	// return: -1 when reach end of data else deliver 1 byte
	public int read() throws IOException
	{
		try
		{
			byte[] byteArray = new byte[1];
			int length = read(byteArray, 0, 1);
	
			if (length < 0)
			{
				return -1;
			}
	
			// Masked to 0-255 so a 0xFF byte is not taken as -1, end of stream.
			return byteArray[0] & 255;
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte aByteArray[], int aOffset, int aLength) throws IOException
	{
		// Check if stream is ready
		if (!(opened))
		{
			// Disk is closed / not opened
			throw new IOException("Fail to connect VM disk (VDDK)");
		}

		// Check the arguments and status before deliver data from the reader to byte array
		if( ( buffer != null ) &&
			( aByteArray != null ) &&
			( aOffset >= 0 && aOffset < aByteArray.length ) &&
			( aLength > 0 && ((aLength - aOffset) <= aByteArray.length) ) &&
			( !(isEndOfStream()) && !(isClosed()) )  )
		{
			// Declare temporary variable to keep track the copied bytes
			int copied = 0;
			
			// Attempt to copy file header
			int size = buffer.length - position;
	        // buffer is drained before reader, so one call can return bytes from both.
	        if( size > 0 )
	        {
				if (aLength < size)
				{
					size = aLength;
				}
				
				System.arraycopy(buffer, position, aByteArray, aOffset, size);				
				
	        	// Adjust positions
	        	position += size;
	            aLength -= size;
	        	copied += size;
				aOffset += size;
	        }

			// Attempt to copy file content
	        if ((aLength > 0) && (reader != null))
	        {
		        try
		        {
					return copied += reader.read(aByteArray, aOffset, aLength);
		        }
		        catch (Exception e)
		        {
					throw new IOException(e.getMessage());
		        }
	        }
	        
	        // Return bytes copied
			return copied;
		}
		
		// Bad arguments, end of stream or a closed stream all close the disk and return -1 instead
		// of throwing.
		close();
		return -1;
	}
	
	public long getLength()
	{
        // Length is 0 when buffer preparation failed, so the stream is at end from the start.
        return (buffer != null) ? (buffer.length + ((reader != null) ? reader.getLength() : 0)) : 0;
	}

	public long getPosition()
	{
        return (position + ((reader != null) ? reader.getPosition() : 0));
	}

	public boolean isEndOfStream()
	{
		return ( getPosition() >= getLength() );
	}
	
	public String getName()
	{
		return diskName;
	}
	
	public boolean isClosed()
	{
		return closed;
	}
	
	public VddkDiskInputStream( VmDisk disk, String entryName, byte[] metaData, String objName )
	{
		// Keep a local reference of disk name
		diskName = objName;
		
		// Keep a local reference of JNI disk for later use
		this.disk = disk;
		
		// Perform disk handling initialization if specified JNI disk is valid
		if( disk != null )
		{
			// Try to open the disk before proceed
			try
			{
				// Open the disk with read-only access
				disk.open( true );
				
				// Update state
				opened = true;
			}
			catch( VddkOperationException e1 )
			{
				// Ignore any exceptions
				opened = false;
			}
			
			// Proceed with buffer preparation
			if( opened == true )
			{
				// An exception here marks the stream as not opened, so every read throws.
				try
				{
					// Prepare a VDDK file entry for target disk
					VddkFileEntry fileEntry = new VddkFileEntry();
					fileEntry.name = entryName;
					// Metadata goes into the header chunk only when a reader exists; otherwise the
					// header is encoded with null data.
					fileEntry.data = null;
			
					// Supply reader if there is any
					reader = disk.getReader();
			
					// Refer to supplied metadata if reader is available
					if( reader != null )
					{
						// Fill out the reference to meta data within the file entry structure
						fileEntry.data = metaData;
		
						// Encode the supplied file entry
						byte[] headerChunk = VddkHeaderCodec.encodeHeader(fileEntry);
			
						// Construct a byte buffer to store the header and meta data
						buffer = new byte[headerChunk.length + fileEntry.data.length];
						
				        // Assemble the final VDDK header chunk
						System.arraycopy(headerChunk, 0, buffer, 0, headerChunk.length);
						System.arraycopy(fileEntry.data, 0, buffer, headerChunk.length, fileEntry.data.length);
					}
					else
					{
						// Encode the supplied file entry
						buffer = VddkHeaderCodec.encodeHeader(fileEntry);
					}
				}
				catch (Exception e)
				{
					// Buffer preparation failed; treat the disk as not opened
					opened = false;
				}
			}
		}
	}
}
