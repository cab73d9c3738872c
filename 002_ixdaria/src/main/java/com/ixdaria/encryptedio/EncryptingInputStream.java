package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Wrap an <code>InputStream</code> for reading.
 *
 */
public class EncryptingInputStream extends BlockInputStream
{
  /**
   * position in the list of block sizes of the next block size to be written to the file trailer
   */
  private int nextIndex = 0;
  
	private volatile BackupSetting settings;
	
	/** This is the position on the source stream */   
	private volatile long position ; 

  /**
   * The expected size of a block, i.e. compressed and encrypted
   */
  private int blockSize;
  
  private ArrayList blockSizes;
  
  /** The size of the last block of plain text */
  private int lastBlockLength;
  
  /** Indicates that all block sizes are written to the trailer */
  private boolean finished = false;
	
  
	/**
	 * Constructs a EncryptingInputStream with the default block size of 64 *1024 bytes.
	 *   
	 * <b>Note:</b> the argument InputStream should be kept alive until all reading from this EncryptingInputStream is done
	 * 
	 * @param in
   * 
   * @throws IOException
   * @throws InterruptedException
	 */
	public EncryptingInputStream(InputStream in, BackupSetting settings) throws IOException, InterruptedException
	{
		// The default expected block size is 64*1024 = 65536 bytes.
		this(in, settings, 64*1024);
	}
  
  /**
   * Constructs a EncryptingInputStream with a given expected compressed and encrypted block size in byte
   * 
   * <b>Note:</b> the argument InputStream should be kept alive until all reading from this EncryptingInputStream is done
   * 
   * @param in
   * 
   * @param blockSize expected size of a compressed and encrypted block in byte.
   * 
   * @throws IOException
   * @throws InterruptedException
   */
  public EncryptingInputStream(InputStream in, BackupSetting settings, int blockSize) throws IOException, InterruptedException
  {
    super(in, DEFAULT_CONTEXT, blockSize, false);
    this.settings = settings;
    this.blockSize = blockSize;
    position = 0;
    blockSizes = new ArrayList();
    // Loading starts here, so blocks are produced before the first read. It is skipped if the base
    // class is already loading.
    if (!isLoading()) {
    	startLoading();
    }
  }
  
  /**
   * Returns the current position on the underlying stream that is passed in when creating an instance of this class.
   * 
	 * @return the position on the source stream after the last encrypted block
	 */
	public long getPosition() 
	{
		return position;
	}
  
  @Override
  protected boolean isSeekable() 
  {
    return true;
  }

  @Override
  protected int writeIndexTrailer(byte[] b, int off, int len, int iLen, long lPos) throws IOException
  {
    // Once the footer has been returned, later calls return -1, so the trailer is never repeated.
    if (finished) {
      return -1;
    }

    int iOffset = off;
    int iLength = 0;
    
    // Length of the remaining trailer: 8 bytes per block entry plus the 16 byte footer
    int iTrailLen = (blockSizes.size() - nextIndex) * 8 + 8 + 8;
    
    // Prepare the trailer to be returned
    ByteArrayOutputStream baos = new ByteArrayOutputStream(blockSize);
    try {
      // Only the first trailer chunk begins with the 4-byte Integer.MAX_VALUE marker. This matches
      // the layout written by EncryptedRafOutputStream.close.
      if (nextIndex == 0)
      {
        baos.write(ByteUtil.intToBytes(Integer.MAX_VALUE));
        iTrailLen += 4;
        iLength += 4;
      }
      // Each call returns at most about blockSize bytes of trailer and resumes from nextIndex on
      // the next call.
      if (iTrailLen > blockSize)
      {
        iTrailLen = blockSize;
      }
      while ((nextIndex < blockSizes.size()) && (iLength < iTrailLen))
      {
        // write the next block size
        baos.write(ByteUtil.intToBytes(((Integer)blockSizes.get(nextIndex)).intValue()));
        
        // write the length of the preceding block

        if (nextIndex < blockSizes.size()-1)
        {
          // write standard block size for block that is not the last one
          baos.write(ByteUtil.intToBytes(blockSize));
        }
        else
        {
          // write length of last block
          baos.write(ByteUtil.intToBytes(lastBlockLength));
        }
        nextIndex++;
        iLength += 8;
      }
      // The footer follows only the last index entry. It holds the index length, 8 bytes per block
      // (10 blocks gives 80), then the constant that EncryptedRandomAccessFile checks to accept
      // the file as complete.
      if (nextIndex == blockSizes.size())
      {
        // Write the index offset to start of index block
        baos.write(ByteUtil.longToBytes(blockSizes.size()*8));
        // Write Forty
        baos.write(ByteUtil.longToBytes(1234567890123456789L));
        finished = true;
      }
    }
    finally {
      baos.close();
    }

    //Copy the data to b and return
    byte[] data = baos.toByteArray();
    // The whole chunk is copied into b starting at off, and its length is returned.
    System.arraycopy(data, 0, b, iOffset, data.length);
    return data.length;
  }
	
	@Override
	protected int postLoadBlock(byte[] b, int iOff, int iLen,byte[] iBuf, int iStart, int iPreLength, int iBlockPos, long lPos) 
  {
    try {
      if (iLen > iPreLength)
      {
        throw new IOException("[EncryptedRafEncryptInputStream.postLoadBlock] len>iPreLength");
      }
  
      // Encrypt b into iBuf
      int iLength = EncryptedRafOutputStream.encryptBlock(b, iOff, iLen, iBuf, iStart, iPreLength, settings, lPos);
    
      // Record the encrypted block size in block order
      synchronized (blockSizes)  
      {
        // Blocks may be encrypted concurrently. Each one waits until every earlier block has
        // recorded its size, which keeps blockSizes in block order. The 5 second timeout only
        // rechecks the condition.
        while (blockSizes.size() != iBlockPos) 
        {
          try 
          {  
            blockSizes.wait(5000);
          }
          catch (InterruptedException e) 
          {    
            IOException ie = new IOException("[EncryptedRafEncryptInputStream.postLoadBlock] Unexpected InterruptedException");
            ie.initCause(e);
            throw ie;
          }
        }
        // The stored size leaves out the 8-byte length header that encryptBlock adds.
        blockSizes.add(new Integer(iLength-8));
        // This is the source offset just past this block. For example, lPos 65536 with iLen 65536
        // gives 131072.
        position = lPos + iLen;
        lastBlockLength = iLen;
        blockSizes.notifyAll();
      }
      return iLength;
    }
    catch (Throwable t)
    {
      // Checked exceptions are rethrown unchanged, because the overridden method declares none.
      throw sneakyThrow(t);
    }
	}

  // Rethrows the given throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    throw (T) t;
  }
}
