/*
 * Streams written bytes to an SCP upload: writes go into a PipeBuffer, and a daemon thread started
 * by the constructor runs ScpUploadTask, which uploads from the pipe's input side. close closes
 * the pipe and polls every 500 ms until the upload reports done or the thread ends; if it never
 * finished, abort interrupts the thread and the SCP session.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SignalGate;
import com.jscape.inet.scp.Scp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScpOutputStream extends OutputStream
{
	private Runnable worker = new ScpUploadTask( this );

	Scp scp;
	String remotePath;
	String fileName;
	PipeBuffer pipe=null;
	InputStream pipeInput=null;
	volatile boolean uploadDone=false;
	long fileSize;
	private Thread uploadThread;
	
	public ScpOutputStream( Scp scp, String remotePath , String fileName, long fileSize )
	{
		this( scp, remotePath, fileName, fileSize, 32768, 4 );
	}

	public ScpOutputStream( Scp scp, String remotePath , String fileName, long fileSize, int bufferSize, int bufferCount )
	{
		this.scp = scp;
		this.pipe = new PipeBuffer( bufferSize, bufferCount );
		this.pipeInput = pipe.getInputStream();
		this.remotePath = remotePath;
		this.fileName = fileName;
		this.fileSize = fileSize;
		
		uploadThread = new Thread( worker, "[SCPOutputStream]" + remotePath+fileName );
		// As a daemon, an unfinished upload thread does not keep the JVM running.
		uploadThread.setDaemon( true );
		uploadThread.start();
	}
	
	public static OutputStream create( Scp scp, String remotePath, String fileName, long fileSize )
	{
		String fileSeparator = FileOps.getSeparatorSuffix( remotePath );
		// Ensures remotePath ends with a separator so remotePath plus fileName forms one path;
		// with "/" as separator, "/data" becomes "/data/".
		if( !remotePath.endsWith( fileSeparator ) ) remotePath += fileSeparator;

		return new ScpOutputStream( scp, remotePath, fileName, fileSize );
	}

	@Override
	public void write( int b ) throws IOException
	{
		byte[] b2 = new byte[1];
		b2[ 0 ] = ( byte )b;
		pipe.write( b2 );
	}

	@Override
	public void write( byte[] b ) throws IOException
	{
		pipe.write( b, 0, b.length );
	}
	
	@Override
	public void write( byte[] b, int off, int len ) throws IOException
	{
		pipe.write( b, off, len );
	}

	@Override
	public void close()
	{
		if( pipe != null )
		{
			this.pipe.close();
			while( !uploadDone && uploadThread.isAlive() ) new SignalGate().awaitSignal( 500L );
		}
		if( !uploadDone ) abort();
	}
	
	/**
	 * abort the write job
	 */
	public void abort()		
	{
		uploadThread.interrupt();
		new SignalGate().awaitSignal( 500L );
		if( scp.isConnected() ) scp.interrupt();
	}
}
