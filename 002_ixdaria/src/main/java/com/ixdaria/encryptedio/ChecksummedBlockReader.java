package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Reads the compressed and encrypted blocks of an <code>InputStream</code> through an 
 * <code>EncryptingInputStream</code> and computes a CRC32 checksum of the data read.
 */
public class ChecksummedBlockReader implements ByteCounter
{
	private long totalLength = 0;
	private long bytesRead = 0;
	private final long startTime = System.currentTimeMillis();
  private EncryptingInputStream blockStream; 
	private CheckedInputStream checkedStream;
	
	/** The checksum of the data read */
	private CRC32 crc = null;

  /**
   * Construct a <code>ChecksummedBlockReader</code> to wrap the given <code>InputStream</code>. 
   * 
   * @param in
   * @param ts
   * @param totalLen total length of stream in bytes
   * 
   * @throws IOException
   * @throws InterruptedException
   */
  public ChecksummedBlockReader(InputStream in, BackupSetting ts, long totalLen) throws IOException, InterruptedException
  {
    blockStream = new EncryptingInputStream(in, ts);
    crc = new CRC32();
    // The CRC covers the output of EncryptingInputStream (encrypted blocks and trailer), not the
    // plain source bytes.
    checkedStream = new CheckedInputStream(blockStream, crc);
    this.totalLength = totalLen;
  }

  public int read(byte[] b, int off, int count) throws IOException 
  {
    // The -1 returned at end of stream is not added to bytesRead.
    int iCount = checkedStream.read(b, off, count);
    if (iCount != -1)
    {  
    	bytesRead += iCount;
    }
    return iCount;
  }
	
  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }
  
  /**
   * To get the checksum of the data read 
   *   
   * @return the checksum of the data read
   */
  public long getChecksum() 
  {
    return checkedStream.getChecksum().getValue();
  }
	
  public void close() throws IOException 
  {
  	// Closing the checked stream also closes the EncryptingInputStream it wraps.
  	checkedStream.close();
  }
	
	public int getProgress()
	{
		int iProgress = 100;
	  // A totalLength of 0 reports 100. Otherwise progress is the source position as a percentage,
	  // so 32768 of 65536 gives 50.
	  if (totalLength != 0) 
	  {
	  	iProgress = (int)((100 * blockStream.getPosition()) / totalLength);
	  }
	  return iProgress;
	}
	
	public long getBytesRead() 
	{
		return bytesRead;
	}

  public long getPosition() 
  {
    return blockStream.getPosition();
  }

	/** The milliseconds since this reader was made. */
	public long getElapsed()
	{
		return System.currentTimeMillis() - startTime;
	}
}
