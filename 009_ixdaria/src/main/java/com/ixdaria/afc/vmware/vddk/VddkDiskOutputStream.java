package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.obc.BackupInfo;
import com.ixdaria.obc.DiskInfo;
import com.ixdaria.obc.VmDisk;
import com.ixdaria.obc.VmDiskLocator;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counterpart of VddkDiskInputStream. The first bytes fill the fixed-size header, which is decoded
 * into entry. The next bytes fill entry.data with metadata. Only then is the disk located and
 * opened for writing, and all further bytes go to writer.
 */
public class VddkDiskOutputStream extends OutputStream
{
	// Disk name reference
	private String diskName;
	
	private VddkFileEntry entry = null;
	private VddkSink writer = null;

	private boolean closed = false;
	
	private BufferedOutputStream bufferedOut = null;

	/**
	 * Previously allocated disk, reused when output is buffered
	 */
	private VmDisk cachedDisk = null;

	// backup info & disk info used to look up the target disk
	private BackupInfo backupInfo;
	private DiskInfo diskInfo;

	private VmDisk disk = null;
	/**
	 * Counts only header and metadata bytes; bytes passed to writer are tracked by
	 * writer.getPosition().
	 */
	private int bytesWritten = 0;
	private byte[] headerBuffer = null;
	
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

			disk = null;
			writer = null;
			headerBuffer = null;
	    }
	}

	public void write(int aByte) throws IOException
	{
		byte[] byteArray = new byte[1];
		byteArray[0] = (byte) (aByte & 255);
		write(byteArray, 0, 1);
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte aByteArray[], int aOffset, int aLength) throws IOException
	{
		// Check the arguments and status before write data from the given byte array to the writer destination
		if( ( aByteArray == null ) ||
			( aOffset < 0 || aOffset >= aByteArray.length ) ||
			( aLength <= 0 || (aLength - aOffset) > aByteArray.length ) ||
			( isFull() || isClosed() ) )
		{
			// Terminate immediately
			close();
			// Bad arguments, or a full or closed stream, close the stream and drop the data
			// without throwing.
			return;
		}

		// Check for bytes written
		int pos = bytesWritten;

		if (pos < headerBuffer.length)
		{
			int size = headerBuffer.length - pos;
			if (aLength < size)
			{
				size = aLength;
			}
			
			System.arraycopy(aByteArray, aOffset, headerBuffer, pos, size);
			bytesWritten += size;
			
			pos += size;
			aLength -= size;
			aOffset += size;
		}
			
		// Decoding waits until the header is complete; a partial header just returns for more
		// input.
		if (entry == null)
		{
			if (pos < headerBuffer.length)
			{
				return;
			}
			
			try
			{
				entry = VddkHeaderCodec.decodeHeader(headerBuffer);
			}
			catch (Exception e)
			{
				throw new IOException(e.getMessage());
			}

        	if (bufferedOut != null)
        	{
    			bufferedOut.write(headerBuffer, 0, headerBuffer.length);
        	}
		}
		
		if (aLength <= 0)
		{
			return;
		}
		else if (entry == null)
		{
			// Terminate immediately
			throw new IOException("File is corrupted (VDDK)");
		}
		else if (entry.data == null)
		{
			// An entry without metadata never opens a disk, so the remaining bytes are dropped.
			return;
		}

		// pos becomes an offset into the metadata. E.g. with a 64-byte header, bytesWritten 70
		// gives pos 6.
		pos -= headerBuffer.length;
		
		if (pos < entry.data.length)
		{
			int size = entry.data.length - pos;
			if (aLength < size)
			{
				size = aLength;
			}
			
			System.arraycopy(aByteArray, aOffset, entry.data, pos, size);
			bytesWritten += size;
			
			pos += size;
			aLength -= size;
			aOffset += size;
		}

		if (writer == null)
		{
			// The disk is located only once all the metadata has arrived.
			if (pos < entry.data.length)
			{
				return;
			}

			// Create a disk handle for the stream
			disk = VmDiskLocator.locate(entry.name, entry.data, backupInfo, diskInfo);
			if (disk == null)
			{
			}

			if (disk == null)
			{
				// Terminate immediately
				throw new IOException("File is corrupted (VDDK)");
			}

			if ((bufferedOut != null) && (cachedDisk != null))
			{
        		// Assign the cached disk handle from previous cycle
				disk = cachedDisk;
			}
			else
			{
				// Adjust the capacity of the disk if needed
				disk.setCapacity(disk.getCapacity());

				// Try to open the disk before proceed
				try
				{
					// false opens for writing, unlike the read-only open(true) in
					// VddkDiskInputStream.
					disk.open(false);
				}
				catch (VddkOperationException e)
				{
					throw new IOException(e.getMessage());
				}
			}
			
			// Set writer to file
			writer = disk.getWriter();

        	if (bufferedOut != null)
        	{
        		if (writer != null)
        		{
            		// Set output destination to buffered stream
        			writer.setOutput(bufferedOut);
        		}

    			bufferedOut.write(entry.data, 0, entry.data.length);
        	}
		}
		
		if (aLength > 0 && writer != null)
		{
	        try
	        {
	        	// Write to file
		        writer.write(aByteArray, aOffset, aLength);
		        return;
	        }
	        catch (Exception e)
	        {
				throw new IOException(e.getMessage());
	        }
		}
	}

	/**
	 * Expected total: header plus metadata plus writer length. Before the header is decoded it is
	 * just the header size, so isFull stays false while the header is filling.
	 */
	public long getSize()
	{
		long result = 0;

		if (headerBuffer != null)
		{
			result += headerBuffer.length;
		}
		if (entry != null)
		{
			if (entry.data != null)
			{
				result += entry.data.length;
			}
		}
		if (writer != null)
		{
			result += writer.getLength();
		}

		return result;
	}

	public long getPosition()
	{
		return bytesWritten + ((writer != null) ? writer.getPosition() : 0);
	}

	/**
	 * Once position reaches size, further writes close the stream.
	 */
	public boolean isFull()
	{
		return ( getPosition() >= getSize() );
	}
	
	public String getName()
	{
		return diskName;
	}
	
	public boolean isClosed()
	{
		return closed;
	}
	
	public VddkDiskOutputStream(BackupInfo bkInfo, DiskInfo diskInfo_, String objName)
	{
		// Keep a local reference of disk name
		diskName = objName;
		
		backupInfo = bkInfo;
		diskInfo = diskInfo_;
		
		// Initialize buffer for header
		headerBuffer = VddkHeaderCodec.newHeaderBuffer();
	}
}
