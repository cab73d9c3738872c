/*
 * Reads a file of compressed, encrypted blocks as if it were plain data. The constructor checks
 * the end marker and walks the trailing index, turning each 8-byte entry into a BlockInfo with one
 * block's file offset and encoded length. readAt maps a logical position to a block, reads and
 * decrypts that whole block and keeps it as a one-block cache. It then copies the requested bytes,
 * calling itself for the next block when a read spans two.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.UtilException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A block based <code>RandomAccessFile</code> whose blocks are compressed and encrypted. It provides a 
 * <code>SeekableInputStream</code> for the reading of the decrypted and decompressed data.
 * 
 * <b>Note</b>: Writing is not supported by this class, use <code>EncryptedRafOutputStream</code> instead.  
 * 
 */
public class EncryptedRandomAccessFile extends BlockRandomAccessFile 
{

  private volatile BackupSetting settings;
  /**
   * Decrypted data of the most recently read block; cachedPosition is its logical start and
   * cachedBlockLength the encoded length read for it.
   */
  private volatile byte[] cachedBlock;
  private long cachedPosition;
  private int cachedBlockLength;
  private ArrayList blocks = new ArrayList();
  private int lastBlockLength;
  
  public EncryptedRandomAccessFile(String filePath, int headerLength, BackupSetting setting) throws IOException 
  {
    super(new java.io.File(filePath), "rw", 16, 0x2000000, headerLength);

    settings = setting;
    
    File f = new File(filePath);
    // The last 8 bytes must equal the constant that EncryptedRafOutputStream.close and
    // EncryptingInputStream write at the very end; otherwise the file counts as incomplete.
    long forty = readLongAt(f.length() - 8);
    if (forty != 1234567890123456789L) {
      throw new IOException("File " + filePath + " is incomplete");
    }
    // The 8 bytes before the end marker hold the index length, 8 bytes per block. Subtracting it
    // and the 16-byte footer from the file length gives the first entry, past the 4-byte marker
    // written before the entries; with three blocks reading starts at length - 40.
    long indexPos = readLongAt(f.length() - 16);
    
    // read the list of block sizes
    long lPos = (f.length() - indexPos - 16);
    // Each block's data follows an 8-byte header (encoded length, plain length); with headerLength
    // 0 and encoded sizes 100 and 200, the blocks' data starts at 8 and 116.
    long fpos = headerLength + 8;
    int i = 0;
    int sizeLength = 0;
    byte[] sizes = new byte[blockSize];
    byte[] val = new byte[4];
    while (lPos < f.length() - 16)
    {
      if (i == sizeLength)
      {
        if (((f.length()-16) - lPos) > blockSize)
        {
          sizeLength = blockSize;
        }
        else
        {
          sizeLength = (int)((f.length()-16) - lPos);
        }
        readRaw(lPos, sizes, 0, sizeLength, true);
        i = 0;
        lPos += sizeLength;
      }
      while (i < sizeLength)
      {        
        System.arraycopy(sizes, i, val, 0, 4);
        i += 4;
        int size = ByteUtil.bytesToInt(val, 0, true);
        int nextSize = 0;
        // Only the final entry of the final chunk reads its plain length, so lastBlockLength ends
        // as the last block's plain size; earlier entries leave it 0.
        if ((sizeLength - i) == 4  && (lPos >= f.length() - 16))
        {
          System.arraycopy(sizes, i, val, 0, 4);
          nextSize = ByteUtil.bytesToInt(val, 0, true);
        }
        i += 4;
        blocks.add(new BlockInfo(this, fpos, size));
        fpos += size + 8;
        lastBlockLength = nextSize;
      }
    }
    
    // Reset the file pointer to 0  
    setLogicalLength(length());
    setPosition(0);
  }

  private byte[] decrypt(byte[] b, long lPos, int len) throws IOException
  {
    BufferedInputStream bis = null;
    ChecksumInputStream decompressedIn = null;
    byte[] output = null;
    ByteArrayInputStream bais = new ByteArrayInputStream(b, 0, len);
    try 
    {
      InputStream encryptedIn = null;
      // The cipher is built for the block's logical start position; a null cipher leaves the bytes
      // as read.
      StreamCipher sc = settings.getDecryptCipher(settings.getEncryptionKey(), lPos);
      if (sc != null) {
        encryptedIn = new CryptoInputStream(bais, sc);
      }
      else {
        encryptedIn = bais;
      }
      bis = new BufferedInputStream(encryptedIn, 16384);

      InputStream compressedIn = bis;
      if(settings.isCompressionDisabled()){
        compressedIn = bis;
      }
      else {
        // Unless compression is disabled, the decrypted bytes are decompressed through
        // ChecksumInputStream before being collected.
        decompressedIn = new ChecksumInputStream(bis);
        compressedIn = (InputStream)decompressedIn;
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        int last = 0;
        byte[] buf = new byte[16384];
        while ((last = compressedIn.read(buf)) != -1) {
          baos.write(buf, 0, last);
        }
      }
      finally {
        compressedIn.close();
        baos.close();
      }
      output = baos.toByteArray();
    }
    catch (UtilException.NotInGZIPFormatException e) {
        throw new IOException("NotInGZipFormat");
    }
    catch (IOException e) {
      throw e;
    }
    catch (Throwable t) {
      IOException ie = new IOException("[EncryptedRandomAccessFile.decrypt] Unexpected Exception");
      ie.initCause(t);
      throw ie;
    }
    return output;
  }
  
  public InputStream newInputStream() 
  {
    return openInputStream(true);
  }
  
  @Override
  public InputStream openInputStream(boolean isCloseRequired) 
  {
    return new SeekableInputStream(this);
  }
  
  @Override
  protected long getFilePosition(long lPos)
  {
    // iOff is the offset within the block; with no blocks it is returned alone, otherwise it is
    // added to the block's recorded data offset.
    int iOff = (int)(lPos - (lPos & getBlockMask()));
    if (blocks.size() == 0) return iOff;

    int iBlock = getBlockIndex(lPos);
    return ((BlockInfo)blocks.get(iBlock)).offset + iOff;
  }
  
  @Override
  public synchronized int readAt(long lPos, byte[] b, int iOff, int len) 
  {            
    try 
    {
      // The logical position read is lPos + iOff, rounded down to its block start; bytes are
      // always copied into b from index 0.
      long lStart = (lPos + iOff) & getBlockMask();
      
      // A position at or beyond length() returns -1.
      if (lPos + iOff >= length()) 
      {
        return (-1);
      }
      
      // Read the requested block
      setPosition(lStart); 
      byte[] readB = new byte[getBlockLength(lStart)];
      try 
      {
      	int last = 0;
	      boolean isCached = false;
	      // A hit on the one-block cache skips both the file read and decryption.
	      if ((cachedBlock != null) && (lStart == cachedPosition))
	      {
	      	isCached = true;
	      	last = cachedBlockLength;
	      	readB = cachedBlock;
	      }
	      else
	      {
	        last = readBlock(readB, 0, readB.length);
	      }
        
        if (last > (-1)) 
        {
        	byte[] decrypB = null;
        	if (isCached)
        	{
        		decrypB = this.cachedBlock;
        	}
        	else
        	{
	          // Decrypt and decompress the last read block of data and return as decryptB[]
	        	decrypB = decrypt(readB, lStart, last);
	          cachedBlock = decrypB;
	          cachedPosition = lStart;
	          cachedBlockLength = last;
        	}
	         
          int iBlockOff = (int)(lPos - lStart + iOff);
          
          // To avoid the situation that last block is partial
          long lCur = iBlockOff + (long)getBlockIndex(lStart) * blockSize;
          if (len + lCur > length()) {
            len = (int)(length() - lCur);
          }
          // Cap the copy length at the decrypted block length
          try {
	          last = Math.min(decrypB.length, len);
	          // When the range runs past this decrypted block, its tail is copied and the rest
	          // comes from a recursive readAt on the next block. At offset 65000 of a 65536-byte
	          // block with len 1000, 536 bytes come from here and 464 from the next block.
	          if (iBlockOff + last <= decrypB.length) 
	          {
	            System.arraycopy(decrypB, iBlockOff, b, 0, last);          
	          }
	          else
	          {
	            System.arraycopy(decrypB, iBlockOff, b, 0, decrypB.length-iBlockOff);
	            byte[] newBuf = new byte[(iBlockOff+last-decrypB.length)];
	            last = (decrypB.length-iBlockOff) + readAt(lStart + blockSize, newBuf, 0, newBuf.length);
	            System.arraycopy(newBuf, 0, b, decrypB.length-iBlockOff, newBuf.length);
	          }
          }
          catch (Exception e)
          {
            // I/O errors from reading the next block are passed on
            if (e instanceof IOException) {
              throw sneakyThrow(e);
            }
          	// Other exceptions are printed with the read parameters and rethrown wrapped in an
          	// IOException.
          	e.printStackTrace();
          	System.out.println(decrypB.length + ", " + (int)(lPos - lStart + iOff) + ", " + b.length + ", " + Math.min(decrypB.length, len));
          	System.out.println("lPos = " + lPos + ", start = " + lStart + ", off = " + iOff +  ", file size = " + length() + "len = " + len);
          	IOException ie = new IOException("[EncryptedRandomAccessFile.readAt] Unexpected Exception");
          	ie.initCause(e);
          	throw ie;
          }
        }
        return last;
      }
      catch (IOException e) 
      {
        throw e;
      }
      catch (Exception e) 
      {
          // Non-I/O exceptions reaching this level are only printed, and the method falls through
          // to return -1.
          e.printStackTrace();
      }
    }
    catch (Throwable t)
    {
      // Checked exceptions leave through sneakyThrow unchanged, although readAt declares none.
      throw sneakyThrow(t);
    }

    return (-1);
  }
  
  private int getBlockLength(long pos)
  {
    return ((BlockInfo)blocks.get(getBlockIndex(pos))).length;
  }

  @Override
  protected int getBlockSize(long pos)
  {
    // Every block but the last holds blockSize plain bytes; the last holds lastBlockLength.
    if (getBlockIndex(pos) < blocks.size() - 1)
    {
      return blockSize;
    }
    else
    {
      return lastBlockLength;
    }
  }
  
  private int getBlockIndex(long pos)
  {
    return (int)(pos >> getBlockShift());
  }
  
  @Override
  public long length()
  {
    // Three blocks of 65536 with a 1000-byte last block give 2 * 65536 + 1000 = 132072.
    return (long)(blocks.size() - 1) * blockSize + lastBlockLength;
  }
  
  /**
   * writing is not supported through this method
   */
  @Override
  public void write(int b) 
  {
    // Always throws the IOException, passed out unchecked by sneakyThrow since this write declares
    // no exception.
    try {
      throw new IOException("write is not supported. Use EncryptedRafOutputStream instead.");
    }
    catch (Throwable t) {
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
