/*
 * Fills the owning BlockInputStream's ring of buffers in up to three phases, each skipped if its
 * done flag is set: raw pre-reads, block reads through one ReadAheadBlockLoader per slot, and
 * post-reads with offsets. Each phase waits until the slot at emptyIndex has length -2, fills it,
 * and publishes its length with status 0 under the owner's lock with notifyAll. It then moves
 * emptyIndex on through indexMask. Between the block and post-read phases it waits for every
 * loader to clear ready. Any failure becomes the owner's error, and finished is set with readers
 * woken in every case.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.DateFormatter;

import java.io.IOException;

class ReadAheadReader implements Runnable{

	final BlockInputStream owner;
	
	ReadAheadReader(BlockInputStream owner){this.owner=owner;}
	
	public void run(){
		try{
			
			if( !this.owner.preReadDone )
			{
				preReadStream();
			}

			if( !this.owner.readDone )
			{
				readStream();
			}

			// Waits while any loader still has a block marked ready for its thread to transfer, so
			// post-reads start only after pending transfers are picked up.
			for( int i = 0; i < this.owner.loaderCount; i++ )
			{
				if( this.owner.loaders[i] != null )
				{
					// The deadline is set on the first pass to 5,400,000 ms (90 minutes) from now;
					// later passes compare against it and throw once it has passed.
					long enlapsedStarts=0;
					while( this.owner.loaders[i].ready )
					{
						if( enlapsedStarts > 0 && enlapsedStarts < System.currentTimeMillis() )
						{
							throw this.owner.error=new IOException("[ReadAheadInputStream.Reader.run]@"+ this.owner.hashCode() +" READ_TIMEOUT="+5400000+" exceeded");
						}
						else if( enlapsedStarts == 0 )
						{
							enlapsedStarts = System.currentTimeMillis() + 5400000L;
						}

						synchronized( this.owner )
						{
							if( BlockInputStream.DEBUG ) System.out.println(DateFormatter.getTimestamp() + "[ReadAheadInputStream.Reader.run]@"+ this.owner.hashCode()+" Waiting for index="+i+" to finish. ");
							// Waits on the owner because a loader thread calls notifyAll on the
							// owner after a transfer, which ends the wait early.
							this.owner.wait( 5000L );
						}
					}
				}
			}

			if( !this.owner.postReadDone )
			{
				postReadStream();
			}
			
		}catch( Throwable t )
		{
			// Only the first error is kept, and none is recorded after close, so readers see the
			// original cause.
			if( !this.owner.closed && this.owner.error==null )
			{
				this.owner.error=new IOException("[ReadAheadInputStream.Reader.run]@"+ this.owner.hashCode() +" Throwable="+t.getMessage());this.owner.error.initCause(t);
			}
		}finally{
			// Set before the notifyAll below so woken readers can see that no more slots will be
			// filled.
			this.owner.finished=true;

			synchronized(this.owner){this.owner.notifyAll();}//wake up waiting readers
		}
	}
	
	/**
	 * Reads raw data into whole buffers with readRaw until end of stream or close; unlike the
	 * other phases it leaves blockIndex and fileOffset unchanged.
	 */
	private void preReadStream() throws IOException, InterruptedException
	{
		while(true){

			long enlapsedStarts=0;
			// A slot is free only when its length is -2; the 5-second waits let close, errors and
			// the deadline be rechecked even without a notify.
			while( !this.owner.closed && this.owner.lengths[this.owner.emptyIndex]!=-2 ){ //wait until the slot is released

				if( this.owner.error != null ) throw this.owner.error;

				if( enlapsedStarts > 0 && enlapsedStarts < System.currentTimeMillis() )
				{
					throw this.owner.error=new IOException("[ReadAheadInputStream.Reader.preReadStream]@"+ this.owner.hashCode() +" READ_TIMEOUT="+5400000+" exceeded");
				}
				else if( enlapsedStarts == 0 )
				{
					enlapsedStarts = System.currentTimeMillis() + 5400000L;
				}

				synchronized( this.owner )
				{
					if( BlockInputStream.DEBUG )
					{
						long sTime = System.currentTimeMillis();
						this.owner.wait( 5000L );
						System.out.println(DateFormatter.getTimestamp() + "[ReadAheadInputStream.Reader.preReadStream]@"+ this.owner.hashCode() +" iEmptyIdx="+this.owner.emptyIndex+" Slept for "+ (System.currentTimeMillis()-sTime) +"ms");
					}
					else
					{
						this.owner.wait( 5000L );
					}
				}
			}
			if( this.owner.closed ) break;

			int iReadLength = 0;
			
			iReadLength = this.owner.readRaw( this.owner.buffers[this.owner.emptyIndex], 0, this.owner.bufferLength );

			if( BlockInputStream.DEBUG ) System.out.println( DateFormatter.getTimestamp() + "[ReadAheadInputStream.Reader.preReadStream]@"+ this.owner.hashCode() +" iEmptyIdx="+ this.owner.emptyIndex +" iRead="+iReadLength );
			if( iReadLength==-1 )
			{
				//EOF
				break;
			}
			synchronized(this.owner){
				//reset the slot status
				this.owner.status[this.owner.emptyIndex]=0;
				this.owner.status=this.owner.status;

				//mark the new slot as valid length (=valid buffer size)
				this.owner.lengths[this.owner.emptyIndex]=iReadLength;
				this.owner.lengths=this.owner.lengths;
				//wake up all clients waiting for this slot
				this.owner.notifyAll();
			}
			// With four slots, indexMask is 3 and emptyIndex 3 wraps to (3+1)&3 = 0; the mask
			// wraps correctly only for a power-of-two slot count.
			this.owner.emptyIndex=(this.owner.emptyIndex+1)&this.owner.indexMask;
		}
	}

	private void readStream() throws IOException, InterruptedException
	{
		while(true){
			long enlapsedStarts=0;
			while( !this.owner.closed && this.owner.lengths[this.owner.emptyIndex]!=-2 ){ //wait until the slot is released

				if( this.owner.error != null )
				{
					if( BlockInputStream.DEBUG )
					{
						System.out.println(DateFormatter.getTimestamp() + "[ReadAheadInputStream.Reader.readStream]@"+ this.owner.hashCode() +" eThrown !=null"+this.owner.error.getMessage());
					}
					throw this.owner.error;
				}

				if( enlapsedStarts > 0 && enlapsedStarts < System.currentTimeMillis() )
				{
					throw this.owner.error=new IOException("[ReadAheadInputStream.Reader.readStream]@"+ this.owner.hashCode() +" READ_TIMEOUT="+5400000+" exceeded");
				}
				else if( enlapsedStarts==0 )
				{
					enlapsedStarts=System.currentTimeMillis() + 5400000L;
				}

				synchronized(this.owner){
					if( BlockInputStream.DEBUG )
					{
						long sTime=System.currentTimeMillis();
						this.owner.wait( 5000L );
						System.out.println(DateFormatter.getTimestamp() + "[ReadAheadInputStream.Reader.readStream]@"+ this.owner.hashCode() +" iEmptyIdx="+this.owner.emptyIndex+" Slept for "+ (System.currentTimeMillis()-sTime) +"ms");
					}
					else
					{
						this.owner.wait( 5000L );
					}
				}
			}
			if( this.owner.closed ) break;

			// mark the slot as being loaded
			int iReadLength = -3;

			if( BlockInputStream.DEBUG ) System.out.println( DateFormatter.getTimestamp() + "[ReadAheadInputStream.readStream]@" + this.owner.hashCode() + " setting aiBufferLength[" + this.owner.emptyIndex + "] to " + iReadLength );
			// Storing -3 before the loader runs means the slot no longer reads as free (-2) while
			// it is being loaded.
			this.owner.lengths[this.owner.emptyIndex] = iReadLength;
			this.owner.lengths = this.owner.lengths;

			// Loaders are created on first use of a slot and reused for later blocks in it; the
			// thread is started only in async mode, where readBlock waits for it to be running
			// before handing the block over.
			if( this.owner.loaders[this.owner.emptyIndex] == null )
			{
				this.owner.loaders[this.owner.emptyIndex] = new ReadAheadBlockLoader( this.owner, this.owner.emptyIndex, false );

				if( this.owner.isAsync() )
				{
					this.owner.loaders[this.owner.emptyIndex].start();
				}
			}

			iReadLength = this.owner.loaders[this.owner.emptyIndex].readBlock( this.owner.blockIndex, this.owner.fileOffset );

			// fileOffset moves by the bytes actually read: a 4096-byte block read at offset 8192
			// moves it to 12288.
			if( iReadLength > 0 )
			{
				this.owner.fileOffset += iReadLength;
			}

			if( BlockInputStream.DEBUG ) System.out.println( DateFormatter.getTimestamp() + "[ReadAheadInputStream.Reader.readStream]@" + this.owner.hashCode() +" iEmptyIdx="+ this.owner.emptyIndex +" iRead="+iReadLength);
			// At end of stream the slot returns to -2 and emptyIndex stays put, so postReadStream
			// starts at this same slot.
			if( iReadLength==-1 )
			{
				//EOF: release the slot
				this.owner.lengths[this.owner.emptyIndex]=-2;
				this.owner.lengths=this.owner.lengths;
				break;
			}

			this.owner.emptyIndex=(this.owner.emptyIndex+1)&this.owner.indexMask;

			// blockIndex is passed to readBlock as the block's sequence number.
			this.owner.blockIndex++;
		}
	}

	
	/**
	 * Same slot loop as preReadStream, but reads with readWithOffset, passing the current
	 * blockIndex and fileOffset, and advances blockIndex per slot; fileOffset is not moved here.
	 */
	private void postReadStream() throws IOException, InterruptedException
	{
		while(true){

			long enlapsedStarts=0;
			while( !this.owner.closed && this.owner.lengths[this.owner.emptyIndex]!=-2 ){ //wait until the slot is released

				if( this.owner.error != null ) throw this.owner.error;

				if( enlapsedStarts > 0 && enlapsedStarts < System.currentTimeMillis() )
				{
					throw this.owner.error=new IOException("[ReadAheadInputStream.Reader.postReadStream]@"+ this.owner.hashCode() +" READ_TIMEOUT="+5400000+" exceeded");
				}
				else if( enlapsedStarts==0 )
				{
					enlapsedStarts=System.currentTimeMillis() + 5400000L;
				}

				synchronized( this.owner ){
					if( BlockInputStream.DEBUG )
					{
						long sTime=System.currentTimeMillis(); 
						this.owner.wait( 5000L );
						System.out.println(DateFormatter.getTimestamp() + "[ReadAheadInputStream.Reader.postReadStream]@"+ this.owner.hashCode() +" iEmptyIdx="+this.owner.emptyIndex+" Slept for "+ (System.currentTimeMillis()-sTime) +"ms");
					}
					else
					{
						this.owner.wait( 5000L );
					}
				}
			}
			if( this.owner.closed ) break;

			int iReadLength = this.owner.readWithOffset( this.owner.buffers[this.owner.emptyIndex], 0, this.owner.bufferLength, this.owner.blockIndex, this.owner.fileOffset );

			if( BlockInputStream.DEBUG ) System.out.println( DateFormatter.getTimestamp() + "[ReadAheadInputStream.Reader.postReadStream]@"+ this.owner.hashCode() +" iEmptyIdx="+this.owner.emptyIndex+" iRead="+ iReadLength);
			if( iReadLength==-1 )
			{
				//EOF
				break;
			}
			synchronized(this.owner){
				//reset the slot status
				this.owner.status[this.owner.emptyIndex]=0;
				this.owner.status=this.owner.status;

				//mark the new slot as valid length (=valid buffer size)
				this.owner.lengths[this.owner.emptyIndex]=iReadLength;
				this.owner.lengths=this.owner.lengths;
				//wake up all clients waiting for this slot
				this.owner.notifyAll();
			}
			this.owner.emptyIndex=(this.owner.emptyIndex+1) & this.owner.indexMask;

			this.owner.blockIndex++;
		}
	}
}
