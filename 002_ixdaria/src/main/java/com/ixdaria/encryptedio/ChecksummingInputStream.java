package com.ixdaria.encryptedio;

import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * To calculate and write the checksum and offset of blocks of an <code>InputStream</code> to an 
 * <code>OutputStream</code> with the given block length. 
 * 
 */
public class ChecksummingInputStream extends FilterInputStream
{
	private boolean firstRead = true;
	
	private DataOutputStream checksumOut;
	
	/** block length */
	private int blockLength;
	
	/** remaining length to a full block */
	private int remainingInBlock;
	
	/** current block offset in bytes */
	private long blockOffset;
	
	/** to get the checksum of the specified block size region of the input stream */ 
	private ChecksumCalculator checksum;
	
	/** MD5 checksum */
	private MessageDigest digest;
	
	private SoftMessageDigest fallbackDigest;
	
	/**
	 * remaining is the number of bytes left to complete the current block, and blockOffset is that
	 * block's offset in the source.
	 */
	public ChecksummingInputStream(InputStream in, DataOutputStream out, int blockLength, int remaining, long blockOffset, ChecksumCalculator checksum)
	{
		super(in);
		checksumOut = out;
		this.blockLength = blockLength;
		remainingInBlock = remaining;
		this.blockOffset = blockOffset;
		this.checksum = checksum;
		
		try
		{
			// If the runtime has no MD5 provider, SoftMessageDigest is used instead.
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			fallbackDigest = new SoftMessageDigest();
		}
	}
	
	public ChecksummingInputStream(InputStream in, DataOutputStream out, int iBlockLength)
	{
		this(in, out, iBlockLength, iBlockLength, 0, new BlockChecksumCalculator(iBlockLength));
	}
	
	public int read(byte[] b, int iOff, int iLen) throws IOException 
	{
 		int iRead = super.read(b, iOff, iLen);
 		
 		if(firstRead)
 		{
 			// MIN_PAIR is written on the first read, even one at end of stream. This happens
 			// before the null check, so checksumOut must not be null.
 			ChecksumPair.MIN_PAIR.writeTo(this.checksumOut);
 			firstRead = false;
 		}
 		
 		if (checksumOut == null)
 		{
 			return iRead;
 		}
 		
 		if (iRead == -1)
 		{
 			// At end of stream a partial block gets a record sized blockLength - remainingInBlock,
 			// for example 4096 - 1000 = 3096. A stream ending on a block boundary writes no extra
 			// record.
 			if (blockLength == remainingInBlock)
 			{
 				// no more pending block
 			}
 			else
 			{
 				// write pending block
        long lChecksum = checksum.getValue();
        byte[] hash = new byte[ChecksumPair.HASH_LENGTH];
        
        if (digest != null)
        {
        	// MessageDigest.digest also resets the digest.
        	hash = digest.digest();
        }
        else
        {
        	fallbackDigest.digest(hash, 0);
        }
        
        ChecksumPair pair = new LongChecksumPair(
        		lChecksum, 
        		hash, 
        		blockOffset, 
        		blockLength - remainingInBlock);
        
        pair.writeTo(checksumOut);
        remainingInBlock = blockLength;
 			}
 			return -1;
 		}
 		
 		int iOffset = iOff;
 		int iPending = iRead;
 		
 		while(iPending > 0)
 		{
 			// One read can complete several blocks, and each completed block emits a
 			// LongChecksumPair. With blockLength 4096, remaining 100 and 5000 bytes read, two
 			// blocks complete and 804 bytes leave remaining at 3292.
 			if (remainingInBlock <= iPending)
 			{
 				// complete a block
 				// update the checksum object
 				if (digest != null)
 				{
 					digest.update(b, iOffset, remainingInBlock);
 				}
 				else
 				{
 					fallbackDigest.update(b, iOffset, remainingInBlock);
 				}
 				
 				checksum.update(b, iOffset, remainingInBlock); 
        long lChecksum = checksum.getValue();

 				// reset the checksum for next block
        checksum.reset();
        
        byte[] hash = new byte[ChecksumPair.HASH_LENGTH];
        
        if (digest != null)
        {
        	hash = digest.digest();
        	
  				// reset the digest for next block
  				digest.reset();
        }
        else
        {
  	      fallbackDigest.digest(hash, 0);
        	
  	      fallbackDigest.reset();
        }
        
        ChecksumPair pair = new LongChecksumPair(
        		lChecksum, 
        		hash,
        		blockOffset, 
        		blockLength);
        
        pair.writeTo(checksumOut);    
        
        // reset blockOffset with next block offset
        blockOffset += blockLength;
        // iOffset now at next block
        iOffset += remainingInBlock;
        // decrement pending  
        iPending -= remainingInBlock;
        // reset remaining to full block length
        remainingInBlock = blockLength;
 			}
 			else // remainingInBlock > iPending
 			{
 				if (digest != null)
 				{
 	 				// update the checksum object
 					digest.update(b, iOffset, iPending);
 				}
 				else
 				{
 					fallbackDigest.update(b, iOffset, iPending);
 				}
 				
 				// still not complete a block
 				checksum.update(b, iOffset, iPending);
 				// adjust remainingInBlock
 				remainingInBlock -= iPending;
 				break;
 			}
 		}
		
		return iRead;
	}

  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  public int read() throws IOException 
  {
    // The single-byte read goes through the array path so that the byte is checksummed.
    byte[] buf = new byte[1];
    if (read(buf, 0, 1) == -1)
    {
      return -1;
    }
    else
    {
      return buf[0] & 0xff;
    }
  }

  public void close() throws IOException
  {
    super.close();
  }

}
