/*
 * Writes a file through ProgressHandler native calls when available, or else through
 * FileOutputStream. open builds the stream and wraps it in BufferedOutputStream when direct I/O
 * ends up set, or in BufferedRestoreWrapper otherwise. On the native path the sector size and
 * drive type are queried first, and the drive type can force direct I/O. If creating the file
 * fails and it has read-only, hidden or system attributes, they are replaced, the file is
 * reopened, and close restores the old attributes.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ProgressHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class RestoreOutputStream extends OutputStream
{
	public final static String forceJavaProperty = System.getProperty("com.ixdaria.afc.io.RestoreOutputStream.forceJava");
	public final static boolean forceJava = "true".equalsIgnoreCase(forceJavaProperty);

	public final static String allowSystemCacheProperty  = System.getProperty("com.ixdaria.afc.io.RestoreOutputStream.allowSystemCache");
	/**
	 * Used only to force directIo on; it does not itself choose between the native and java.io
	 * write paths.
	 */
	public final static boolean useJavaStream = forceJava || "true".equalsIgnoreCase(allowSystemCacheProperty) || !ProgressHandler.nativeAvailable;
	
	private static ProgressHandler nativeIo=null;
	private FileOutputStream javaStream=null;
	
	private long handle;
	private String path;
	private int sectorSize = 512;
	private int originalAttr = -1;
	private boolean directIo, closed=false;
	
	static
	{
		if (forceJava)
		{
			System.out.println("[RestoreOutputStream.static] RestoreOutputStream is disabled. Default to java.io.FileOutputStream");
		}
		else if (ProgressHandler.nativeAvailable )
		{
			// Any failure here is swallowed and nativeIo stays null, so every stream then uses
			// FileOutputStream.
			try
			{
				nativeIo = new ProgressHandler();
			}
			catch (Throwable t)
			{
			}
		}
	}
		
	public static OutputStream open( String path ) throws IOException
	{
		// Uses fixed default attributes, requests no direct I/O and buffers 65536 bytes.
		return open( path, 167772160, false, 65536 );
	}
	
	public static OutputStream open( String path, int attr, boolean directIo ) throws IOException
	{
		return open( path, attr, directIo, 65536 );
	}
	
	public static OutputStream open(String path, int attr, boolean directIo, int bufSize) throws IOException
	{
		RestoreOutputStream x = new RestoreOutputStream( path, attr, directIo );
		
		if( x.isDirectIo() )
		{
			return new BufferedOutputStream( x, bufSize );
		}
		else
		{
			return new BufferedRestoreWrapper( x, bufSize );
		}
	}

	private RestoreOutputStream(String path, int attr, boolean directIo) throws IOException
	{
		this.path = path;
		
		if( nativeIo!=null )
		{
			String cPath = new File(path).getAbsolutePath();
			int ssSize = nativeIo.getSectorSize( cPath );
			// A sector size of zero or less keeps the default of 512.
			if( ssSize > 0 )
			{
				sectorSize = ssSize;
			}
			
			if( 2 == nativeIo.getDriveType( cPath ) )
			{
				directIo = true; 
			}
		}
		
		this.directIo = directIo || useJavaStream;
		
		if( nativeIo!=null )
		{
			nativeIo.enableRestorePrivilege();
			try
			{
				// The extra flag is added only for buffered (non-direct) writes.
				if( !this.directIo )
				{
					attr |= 0x20000000;
				}
				handle = nativeIo.createFile(path, 1073741824, 2, attr );
			}
			catch( IOException oe )
			{
				//try to clear the read-only, hidden or system attribute and open again
				int file_attr = nativeIo.getFileAttr( path );
				if( (file_attr & (1 | 2 | 4)) != 0)
				{
					// The old attributes are saved so close can put them back after the file is
					// reopened with 128.
					originalAttr = file_attr;
					nativeIo.setFileAttr( path, 128);
					handle = nativeIo.openFile(path);
				}
				else
				{
					throw oe;
				}
			}
			catch( UnsatisfiedLinkError e )
			{
				// Fall back to java.io
				nativeIo = null;
				javaStream = new FileOutputStream( path );
			}
		}
		else
		{
			javaStream = new FileOutputStream( path );
		}
	}

	// ---- implements the abstract methods of java.io.OutputStream ----------------------------

	public void write(int i) throws IOException
	{
		byte b[] = new byte[1];
		b[0] = (byte)i;
		write(b);
	}

	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if( nativeIo!=null )
		{
			nativeIo.write(this.handle, b, off, len);
		}
		else
		{
			javaStream.write(b, off, len);
		}
	}
	
	public void writeBuffer( ByteBuffer b, int off, int len ) throws IOException
	{
		if( nativeIo!=null )
		{
			ProgressHandler.write( this.handle, b, off, len, this.sectorSize );
		}
		else
		{
    		// Copies len bytes starting at position+off and leaves the buffer's position advanced
    		// by off+len.
    		byte cb[] = new byte[len];
    		b.position(b.position() + off);
    		b.get(cb, 0, len);
			javaStream.write(cb, 0, len);
		}
	}
	
	public boolean isDirectIo()
	{
		return directIo;
	}
	
    public int getSectorSize()
    {
        return sectorSize;
    }

	public synchronized void close() throws IOException
	{
		// A second close does nothing; closed is set in finally, so a failed close is not retried.
		if( closed )
		{
			return;
		}
		
		try
		{
			if( nativeIo!=null )
			{
				nativeIo.closeFile(handle);
				if (originalAttr != -1)
				{
					nativeIo.setFileAttr( path, this.originalAttr );
				}
			}
			else
			{
				javaStream.close();
			}
		}
		finally
		{
			closed = true;
		}
	}
}
