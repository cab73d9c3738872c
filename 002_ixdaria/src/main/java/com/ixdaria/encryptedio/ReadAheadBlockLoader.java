package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.ProgressHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Loads data blocks ahead of the reader into the buffers of the owning stream.
 */
class ReadAheadBlockLoader extends Thread
{
	int bufferIndex;

	private int sequence;
	private long filePosition;
	byte[] buffer=null;
	ByteBuffer directBuffer = null;
	private boolean synchronous;
	final BlockInputStream owner;
	private volatile boolean running = false;
	volatile boolean ready = false;
	private int bytesRead;
	private int alignOffset;

	/**
	 * @param owner stream whose buffers are filled
	 * @param idx index of the buffer this loader fills
	 * @param synchronous true: readBlock() does not hand the block over to the loader thread
	 */
	public ReadAheadBlockLoader(BlockInputStream owner, int idx, boolean synchronous)
	{
		// the thread name is derived from the owner
		super(BlockInputStream.threadGroup, "ReadAheadInputStream@"+owner.hashCode()+" aBlockLoaders["+idx+"]");

		this.owner=owner;
		this.bufferIndex = idx;
		this.synchronous = synchronous;

		if( owner.isAsync() )
		{
			this.buffer = new byte[owner.bufferLength];
		}

		if( owner.useDirect )
		{
			int iAlignment = ((DeltaFileUtil)owner.in).getAlignment();

			directBuffer = ByteBuffer.allocateDirect( owner.blockSize + iAlignment );
			// offset of the first aligned byte in the direct buffer
			long addr = ProgressHandler.GetDirectBufferAddress(directBuffer);
			int iAlignOffset = iAlignment - (int)(addr - (addr & ~(((long) iAlignment) - 1)));
			iAlignOffset = iAlignOffset & (iAlignment-1);
			this.alignOffset = iAlignOffset;
		}
		
	}

	/**
	 * Reads the block with the given sequence into this loader's buffer.
	 * @param iSequence sequence number of the block
	 * @param filePosition file position of the block
	 * @return number of bytes read, -1 at end of stream
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public int readBlock( int iSequence, long filePosition  )throws IOException, InterruptedException
	{
		if ((this.owner.isAsync() && this.buffer == null)
				|| ( this.owner.useDirect && this.directBuffer == null ))
		{
			throw new IOException( "[ReadAheadInputStream.BlockLoader.readRawData]@"+ owner.hashCode() +
					" BlockLoader has been closed already. (iBufferIdx="+bufferIndex+")");
		}

		this.sequence = iSequence;
		this.filePosition = filePosition;

		if (this.owner.useDirect)
        {
			bytesRead = ((DeltaFileUtil)this.owner.in).readDirect(
					this.directBuffer, alignOffset, this.owner.blockSize);

			if (BlockInputStream.DEBUG)
			{
				System.out.println(DateFormatter.getTimestamp() + "[ReadAheadInputStream.BlockLoader.readRawData]@"+
					this.owner.hashCode() +" iRead value= " + bytesRead);
			}

			if (bytesRead != -1)
			{         
				directBuffer.position(alignOffset);
				if(this.owner.isAsync())
				{
					this.buffer = new byte[this.owner.bufferLength];
					directBuffer.get(buffer, 0, bytesRead);

				}else{

					directBuffer.get(this.owner.buffers[this.bufferIndex],0, bytesRead);
				}
			}
        }
		else 
		{
			if (this.owner.isAsync())
			{
				bytesRead = this.owner.readRawAt(this.buffer, 0, this.owner.blockSize, iSequence);
			}
			else // is Synchron
			{
				bytesRead = this.owner.readRawAt(this.owner.buffers[this.bufferIndex], 0, this.owner.blockSize, iSequence);
			}
		}

		if( bytesRead == -1 )
		{
			return bytesRead;
		}

		if( !this.owner.isAsync() )
		{
			// the block was read straight into the owner's buffer: publish it
			synchronized( this.owner ){
				this.owner.status[bufferIndex]=0; this.owner.status=this.owner.status;
				this.owner.lengths[bufferIndex]=bytesRead; this.owner.lengths=this.owner.lengths;
				this.owner.notifyAll();
			}
		}
		else if( !this.synchronous )
		{
			// hand the block over to the loader thread once it is running
			synchronized( this )
			{
				long enlapsedStarts=0;
				while( !running )
				{
					if( enlapsedStarts > 0 && enlapsedStarts < System.currentTimeMillis() )
					{
						throw owner.error=new IOException("[ReadAheadInputStream.BlockLoader.readRawData]@"+ owner.hashCode() +" READ_TIMEOUT="+5400000+" exceeded");
					}
					if( enlapsedStarts == 0 )
					{
						enlapsedStarts = System.currentTimeMillis() + 5400000L;
					}
					wait(5000L);
				}
				if( !owner.closed )
				{
					ready = true;
				}
				notify();
			}
		}

		return bytesRead;

	}

	public synchronized void wakeUp(){ notifyAll(); }

	public synchronized void run(){
		running=true;
		try{
			notify(); // signal that the loader thread is running
			long enlapsedStarts=0;
			while(true)
			{
				int oldStatus=-2;
				try{
					if( enlapsedStarts > 0 && enlapsedStarts < System.currentTimeMillis() )
					{
						throw owner.error=new IOException("[ReadAheadInputStream.BlockLoader.run]@"+ owner.hashCode() +" READ_TIMEOUT="+5400000+" exceeded");
					}
					else if( enlapsedStarts == 0 )
					{
						enlapsedStarts = System.currentTimeMillis() + 5400000L;
					}

					wait(5000L);
					// stop when closed or at end of stream
					if( owner.closed || bytesRead == -1 ){
						break;
					}
					else if( ready ){
						try{
							oldStatus = owner.transferBlock(buffer,0,bytesRead,owner.buffers[bufferIndex],0,owner.bufferLength, sequence, filePosition );
						}finally{
							enlapsedStarts=0;
						}
					}
					//else if 'not ready' =>then loop again
				}catch(Throwable t){
					if( !owner.closed && owner.error==null )
					{
						owner.error=new IOException("[ReadAheadInputStream.BlockLoader.run]@"+ owner.hashCode() +" Throwable="+t.getMessage()); owner.error.initCause(t);
						if( BlockInputStream.DEBUG )owner.error.printStackTrace();
					}
				}finally{
					ready=false;
					if( (!owner.closed && bytesRead!=-1) ){
						synchronized( owner ){
							if( oldStatus != -2 ){//publish the transferred length
								owner.status[bufferIndex]=0; owner.status=owner.status;
								owner.lengths[bufferIndex]=oldStatus; owner.lengths=owner.lengths;
							}
							owner.notifyAll();
						}
					}
					else
					{
						return; // closed or end of stream
					}
				}
			}//end while
		}finally{
			running=false;
			this.buffer = null;
			this.directBuffer = null;
		}
	}




}
