package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ByteUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * To write encrypted blocks on a RandomAccess file.
 * 
 */
public class EncryptedRafOutputStream extends OutputStream 
{
    private int count;
    
    private int blockSize;
    
    private byte[] buffer;
    
    private OutputStream out;
    
    private String cipherKey;
    
    private BackupSetting settings; 
    
    private long position;
    
    private ArrayList blockSizes;
    
    /** Indicates whether an index trailer be written at the end of the file */
    private boolean indexed;
    
    private int lastEncodedLength;
    
    private int lastPlainLength;

    /**
     * Writes blocks of blockSize plain bytes to out, each encrypted with the key from its plain
     * start offset; an indexed stream ends with the index trailer on close.
     */
    public EncryptedRafOutputStream(OutputStream out, BackupSetting settings, String cipherKey, int blockSize, boolean indexed)
    {
        this.out = out;
        this.settings = settings;
        this.cipherKey = cipherKey;
        this.blockSize = blockSize;
        this.indexed = indexed;
        buffer = new byte[blockSize];
        blockSizes = new ArrayList();
    }

    /**
     * Writes the specified byte to this byte array output stream. 
     * 
     * @param   b   the byte to be written.
     */
    public void write(int b) throws IOException
    {
        // buffer holds one block of plain data, and a full block is flushed as soon as it fills.
        buffer[count] = (byte)b;
        count += 1;
        if (count >= buffer.length) {
          // flush advances position, so each block is encrypted with its own starting offset.
          flush();
        }
    }

    /**
     * Flushes this output stream and forces any buffered output
     * bytes to be written out. 
     * 
     */
    public void flush() throws IOException
    {
      // An empty buffer writes nothing, so repeated flushes, or a close after an exact multiple of
      // blockSize, add no empty block.
      if (count == 0) {
        // Nothing to be flushed
        return;
      }
      int encodedLength = writeBlock(out, buffer, count, settings, cipherKey, position);
      // Indexed files keep every encoded length for the trailer. Other files keep only the last
      // one.
      if (indexed) {
        blockSizes.add(new Integer(encodedLength));
        blockSizes.add(new Integer(count));
      }
      else {
        lastEncodedLength = encodedLength;
      }
      lastPlainLength = count;
      position += count;
      buffer = new byte[blockSize];
      count = 0;
    }

    /**
     * Closes the output stream and writes the index trailer if it is an indexed file.
     * 
     */
    public void close() throws IOException
    {
      // First flush
      flush();
      
      // Trailer layout: a 4-byte 0x7fffffff marker, then 8 bytes per block (encoded length, then
      // plain length). The plain length is the number of plain bytes flushed for that block.
      // Then come an 8-byte index length (entries*8) and an 8-byte constant.
      // Three blocks give 4 + 24 + 16 = 44 bytes.
      if (indexed) {
        // Write 0x7fffffff first
        out.write(ByteUtil.intToBytes(Integer.MAX_VALUE));
        Iterator itr = blockSizes.iterator();
        while (itr.hasNext()) {
          Integer blockSize = (Integer)itr.next();
          out.write(ByteUtil.intToBytes(blockSize.intValue()));
          // write the plain length of the block
          out.write(ByteUtil.intToBytes(((Integer)itr.next()).intValue()));
        }
        
        // Then write the length of the index
        out.write(ByteUtil.longToBytes(blockSizes.size() * 4));
        
        // Then write Forty
        out.write(ByteUtil.longToBytes(1234567890123456789L));
      }
      
      // out is closed whether or not the file is indexed.
      out.close();
    }
    
    /**
     * To compress and encrypt a block and write it with its encrypted and plain lengths
     * 
     * @param p
     * @param b
     * @param iPreLength
     * @param setting
     * @param key
     * @param position
     * @return the length of the encrypted data
     * @throws IOException
     */
    public static int writeBlock(OutputStream p, byte[] b, int iPreLength, BackupSetting setting, String key, long position) throws IOException
    {
      // Each record is a 4-byte encrypted length, a 4-byte plain length, then the encrypted data.
      // The return value excludes the 8 header bytes.
      byte[] encrypted = encryptData(b, iPreLength, setting, key, position);  
      p.write(ByteUtil.intToBytes(encrypted.length, true));
      p.write(ByteUtil.intToBytes(iPreLength, true)); 
      p.write(encrypted);
      return encrypted.length;
    }  
    
    private static byte[] encryptData(byte[] b, int iLength, BackupSetting setting, String key, long position)
    {
      try {
        // uncompressed and to buffer
        ByteArrayInputStream bais = new ByteArrayInputStream(b, 0, iLength);
        byte[] encrypted = null;
        try {
          InputStream compressedIn = null;
          if(setting.isCompressionDisabled()){
            compressedIn = bais;
          }
          else {
            compressedIn = new CompressingInputStream(bais, new CRC32());
          }      
          
          try {
            // encrypt
            InputStream encryptedIn = null;
            // The cipher is built from the key and the block's plain start offset, so decrypting
            // needs the same offset. A null cipher stores the data unencrypted.
            StreamCipher sc = setting.getEncryptCipher(key, position);
            if (sc != null) {
              encryptedIn = new CryptoInputStream(compressedIn, sc);
            }
            else 
            {
              encryptedIn = compressedIn;
            }
            
            try {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              try {
                
                int last = 0;
                // Any positive buffer size works, because the loop reads until -1.
                byte[] buf = new byte[b.length];
                while ((last = encryptedIn.read(buf)) != -1) {
                  baos.write(buf, 0, last);
                }
              }
              finally {
                baos.close();
              }
              encrypted = baos.toByteArray();
            }
            finally {
              encryptedIn.close();
            }
          }
          finally {
            compressedIn.close();
          }
        }
        catch (Throwable t) {
          IOException ie = new IOException("[EncryptedRafOutputStream.encrypt] Unexpected Throwable");
          ie.initCause(t);
          throw ie;
        }
        finally {
          bais.close();
        }
        return encrypted;
      }
      catch (Throwable t) {
        throw sneakyThrow(t);
      }
    } 

    /**
     * To compress and encrypt b to iBuf
     * 
     * @return the length of the encrypted data plus the 8 byte length header
     */
    public static int encryptBlock(byte[] b, int iOff, int iLen, byte[] iBuf, int iStart, int iMaxLen, BackupSetting setting, long lPos) 
    {
      try 
      {
        // The first 8 bytes at iStart are reserved for the two lengths, which are filled in after
        // the encrypted length is known.
        int iPos = iStart + 8;
        int iSpace = iMaxLen - 8;
        
        // Compress and encrypt input data first
        int iSum = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(b, iOff, iLen);
        try 
        {
          InputStream compressedIn = null;
            
          CRC32 checksum = new CRC32();
          if(setting.isCompressionDisabled()){
            compressedIn = bais;
          }
          else {
            // The extra flag passed is true only when the compression type equals
            // "GzipBestSpeedCompression".
            compressedIn = new CompressingInputStream(bais, checksum, "GzipBestSpeedCompression".equals(setting.getCompressionType()));
          }
            
          try 
          {
            // encrypt
            InputStream encryptedIn = null;
            // The key comes from the settings here, while writeBlock takes its key as an argument.
            StreamCipher sc = setting.getEncryptCipher(setting.getEncryptionKey(), lPos);
            if (sc != null) {
              encryptedIn = new CryptoInputStream(compressedIn, sc);
            }
            else 
            {
              encryptedIn = compressedIn;
            }
            
            try 
            {
              int last = 0;
              while ((last = encryptedIn.read(iBuf, iPos, iSpace)) != -1) {
                iSum += last;
                iPos += last;
                iSpace -= last;
                
                // Filling the space exactly is treated as overflow, so the encrypted output must
                // stay under iMaxLen - 8 bytes. With iMaxLen 65536 that is at most 65527 bytes.
                if (iSpace == 0) 
                {
                  throw new IOException("[EncryptedRafOutputStream.writeEncrypted] " + 
                      "The out buffer is not big enough to store all encrypted data");
                }
              }
            }
            finally 
            {
              encryptedIn.close();
            }
          }
          finally {
            compressedIn.close();
          }
        }
        catch (Throwable t) 
        {
          IOException ie = new IOException("[EncryptedRafOutputStream.writeEncrypted] Unexpected Throwable");
          ie.initCause(t);
          throw ie;
        }
        finally {
          bais.close();
        }
        
        // Write the encrypted length and the plain length in front of the block
        iPos = ByteUtil.putInt(iLen, iBuf, ByteUtil.putInt(iSum, iBuf, iStart, true), true);
        // The return value includes the header, so 1000 encrypted bytes return 1008.
        return iSum + 8;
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
