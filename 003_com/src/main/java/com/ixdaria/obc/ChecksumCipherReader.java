package com.ixdaria.obc;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Reads a stream through decompression and decryption and computes the CRC32 value
 * of the resulting data.
 */
public class ChecksumCipherReader implements ThrottledStream
{
    private long                    expectedSize     = 0;
    private long                    bytesRead        = 0;
    private CheckedInputStream      checksumStream;
    private CipherInputStream       cipherStream;
    private GzipCompressingInputStream     zipStream;
    private long mark= -1;

    /**
     * Constructor for ChecksumCipherReader.
     * 
     * @param backupFile -
     *                location of the backup file.
     * @param cipher -
     *                cipher object used in decryption.
     */
    public ChecksumCipherReader(String backupFile, Cipher cipher, 
                                    long size, boolean native4Restore) throws FileNotFoundException
    {
        // Opens the file as a FileInput, so the native switch below can apply.
        this(new FileInput(backupFile), cipher, size, native4Restore);
    }

    /**
     * Constructor for ChecksumCipherReader.
     * 
     * @param inputFile -
     *                the input stream.
     * @param cipher -
     *                cipher object used in decryption.
     */
    public ChecksumCipherReader(InputStream inputFile, Cipher cipher, 
                                     long size, boolean native4Restore)
    {
        this(inputFile, cipher, size, native4Restore, true, true);
    }

    /**
     * Constructor for ChecksumCipherReader.
     * 
     * @param inputFile -
     *                the input stream.
     * @param cipher -
     *                cipher object used in decryption.
     */
    public ChecksumCipherReader(InputStream inputFile, Cipher cipher, 
                                    long totalSize, boolean native4Restore, boolean decompress, boolean useNative)
    {
        try
        {        
		    // Native handling is turned off only for FileInput sources; other streams are left as
		    // they are.
		    if( !native4Restore && inputFile instanceof FileInput )
            {
                ((FileInput) inputFile).disableNative();
            }            
			
            // Read order is a 32 KB buffered source, then the gzip stage, then decryption, then
            // CRC32. The checksum therefore covers the decrypted output.
            zipStream= GZipStreamFactory.getCompressInstance( 
                            new BufferedInputStream( inputFile, 32768 ), 
                            useNative, decompress);
            
            cipherStream= new CipherInputStream( zipStream, cipher );

            checksumStream= new CheckedInputStream( cipherStream, new CRC32() );
            
            expectedSize= totalSize;
        }
        catch( Exception ex )
        {
            if( inputFile != null )
            {
                try
                {
                    inputFile.close();
                }
                catch( IOException closeEx )
                {
                    ex.addSuppressed( closeEx );
                }
            }
            throw new IllegalStateException( "Unable to open the input stream", ex );
		}
    }

    /**
     * Reads a specific amount of bytes from the stream and put them in a buffer.
     * 
     * @param buf -
     *                Byte array as the buffer to hold the incoming bytes.
     * @param offset -
     *                index of the array to start copying.
     * @param count -
     *                amount of bytes to copy.
     * @return either the amount of bytes actually read or -1 in case of EOF
     * @exception java.io.IOException -
     *                in case of IO error.
     */
    public final int readChunk( byte[] buf, int offset, int count ) throws IOException
    {
        // Returns -1 at end of stream; that value is not added to bytesRead.
        int bytesReadThisTime= checksumStream.read( buf, offset, count );

        if( bytesReadThisTime != -1 )
        {
            this.bytesRead+= bytesReadThisTime;
        }

        return bytesReadThisTime;
    }

    public final int readBuffer( byte[] buf ) throws IOException
    {
        return readChunk( buf, 0, buf.length );
    }

    /**
     * Gets the checksum value.
     * 
     * @return the checksum value.
     */
    public final long getBytesTotal()
    {
        // Returns the CRC32 of all bytes read so far, despite the method name.
        return checksumStream.getChecksum().getValue();
    }

    /**
     * Closes the input stream.
     * 
     * @exception java.io.IOException -
     *                in case of error while closing stream.
     */
    public final void flushStream() throws IOException
    {
        // Closing the outermost stream closes the cipher, gzip, buffer and source streams beneath
        // it.
        checksumStream.close();
    }

    /**
     * Returns the ratio of bytes read from the source to the expected size.
     */
    public final float getProgress()
    {
        // A zero expected size reports 1, meaning complete, and avoids a division by zero.
        if ( expectedSize == 0 )
            return 1;
        
        IdMapping.debug( "zip redsize " + zipStream.getTotalBytes(), "Total Size" + expectedSize );
        // Progress counts bytes pulled through the gzip stage, not bytes returned. For example,
        // 2500 of 10000 gives 0.25.
        return (float)zipStream.getTotalBytes()/expectedSize;
    }

	public final long getBytesTransferred() { return bytesRead; }
	
    /**
     * Returns the gzip stage's byte count, despite the method name.
     */
    public final long getElapsedTime() { return zipStream.getTotalBytes(); }
	
}
