package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * <code>OwnedInputStream</code> is a wrapper <code>InputStream</code> for an <code>InputStream</code> acquired from an 
 * <code>EncryptedRandomAccessFile</code>, so <code>close</code> can be used to inform the owner that this 
 * <code>InputStream</code> is no longer used.
 * 
 */
public class OwnedInputStream extends InputStream 
{
  EncryptedRandomAccessFile owner;
  InputStream source;
  
  public OwnedInputStream(EncryptedRandomAccessFile erf, InputStream is) 
  {
    owner = erf;
    source = is;
  }
  
  public int read() throws IOException
  {
    return source.read();
  }
  
  public int read(byte[] b, int off, int len) throws IOException 
  {
    return source.read(b, off, len);
  }
  
  public void close() throws IOException 
  {
    source.close();
    // The owner is told only after the source has closed. If source.close throws,
    // inputStreamClosed is not called.
    owner.inputStreamClosed();
  }
  
  public long skip(long n) throws IOException 
  {
    // Bytes are skipped by reading them in chunks of up to 4096. It stops early at end of stream
    // and returns the count actually skipped.
    int iLen = 4096;
    byte[] b = new byte[iLen];
    long lSkipped = 0;
    
    int iResult;
    while (n > 0 && (iResult = read(b, 0, (int)Math.min(n, iLen))) != -1) 
    {
      lSkipped += iResult;
      n -= iResult;
    }
    
    return lSkipped;
  }
}
