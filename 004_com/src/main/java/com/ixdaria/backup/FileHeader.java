/*
 * Reads and writes a fixed-size header block at the start of a file, holding the tagged entries
 * kept by the parent class. On save the entries are serialized; if they fit after the identifier
 * bytes they go in place in the main file. Otherwise the main file gets a marker identifier plus
 * padding, and the entries go to a separate extension file behind a second identifier. On read,
 * the leading identifier picks between parsing in place, following the extension file, or failing.
 * I/O goes through the block file registry when one is given, otherwise straight to the
 * filesystem, and unused bytes are filled with -1, which also ends parsing.
 */
package com.ixdaria.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FileHeader extends TaggedDataBlock
{	
	/**
	 * Identifier for a header whose entries are stored in place; readHeader compares all of its
	 * bytes.
	 */
	public static final byte HEADER_ID_1[] = new byte[] {
			1, 2, 3, 4, 5, 6
	};
	/**
	 * Identifier written to the main file when the entries live in the extension file; readers
	 * compare only its first two bytes.
	 */
	public static final byte HEADER_ID_5A[] = new byte[] {
			5, 10, 0, 0, 0, 0
	};
	/**
	 * Identifier at the start of the extension file, also checked by its first two bytes only;
	 * finding it in the main file is an error.
	 */
	public static final byte HEADER_ID_5B[] = new byte[] {
			5, 11, 0, 0, 0, 0
	};
	
	/**
	 * All three identifiers have the same length, so this single value sizes the identifier read
	 * buffer.
	 */
	private static final int HEADER_ID_LENGTH;
	/**
	 * Identifier used by the next write; writeStandard and writeWithExtension switch it, and
	 * readHeader replaces it with the bytes read.
	 */
	private byte headerId[];
    private File file;
    private File extFile;
    /**
     * Total size of the header block, identifier included; it must be at least the identifier
     * length or createPadding fails with a negative array size.
     */
    private int headerSize;
    private BlockFileRegistry storage;
    
    static
    {
        HEADER_ID_LENGTH = HEADER_ID_1.length;
    }
    
    public FileHeader(File file, int headerSize, BlockFileRegistry storage)
    {
    	this(file, null, headerSize, storage);
    }
    
    public FileHeader(File file, File extFile, int headerSize, BlockFileRegistry storage)
    {
    	headerId = (new byte[] {
            1, 2, 3, 4, 5, 6
        });
        this.file = file;
        this.extFile = extFile;
        this.headerSize = headerSize;
        this.storage = storage;
    }
    
    private final byte[] createPadding()
    {
    	// Fills everything after the identifier with -1; with a headerSize of 512 and a 6-byte
    	// identifier this gives 506 bytes.
    	byte padding[] = new byte[headerSize - headerId.length];
        for(int i = 0; i < padding.length; i++)
            padding[i] = -1;

        return padding;
    }
    
    public final void parse(byte data[])
    	throws AftIndexException
	{
    	parseFrom(data, 0);
	}
    
    public final void parseFrom(byte data[], int i)
    	throws AftIndexException
	{
		// Entries are read until the end of the array or the first byte of -1; for entries of 10
		// and 14 bytes followed by padding, i goes 0, 10, 24 and stops because data[24] is -1.
		clear();
		HeaderEntry entry;
		for(; data.length > i && data[i] != -1; i += entry.getSize())
		{
			entry = HeaderEntryReader.read(data, i);
			addEntry(entry);
		}
	}
    
    public final void saveHeaderDefault()
    	throws IOException
	{
		saveHeader(true);
	}
    
    public final void saveHeader(boolean append)
    	throws IOException
	{
		saveHeaderTo(append, null);
	}
    
    public final void saveHeaderTo(boolean append, OutputStream outputStream)
    	throws IOException
	{
		// The entries must fit in the space after the identifier; with a headerSize of 512, up to
		// 506 bytes are written in place.
		byte data[] = super.toByteArray();
        if(data.length > headerSize - headerId.length)
        {
        	// header too large for the main file: move it to the extension file
        	putString("TYPE", "ATT");
            writeWithExtension(super.toByteArray(), append, outputStream);
        } else
        {
            writeStandard(data, append, outputStream);
        }
	}
    
    private final void writeWithExtension(byte header[], boolean append, OutputStream outputStream )
    	throws IOException
	{
		// The main file is written first, with the marker identifier and only padding; the
		// identifier is then switched for the extension file and remains set to it after this
		// call.
		headerId = HEADER_ID_5A;
        writeHeaderFile(createPadding(), file, append, outputStream);
        headerId = HEADER_ID_5B;
        // The append flag becomes the lock argument of the extension write, and the caller's
        // stream is not used for the extension file.
        writeHeaderExt(header, extFile, append);
	}
    
    private final void writeStandard( byte header[], boolean append, OutputStream outputStream )
    	throws IOException
	{
		// Takes a private copy of the in-place identifier rather than sharing the public array.
		headerId = HEADER_ID_1.clone();
		writeHeaderFile(header, file, append, outputStream);
	}
    
	private final void writeHeaderFile(byte header[] , File file, boolean append, OutputStream outputStream)
		throws IOException
	{
		// Missing parent directories are created, and a directory standing at the file's path is
		// deleted so the file can be written.
		File parentFile = file.getParentFile();
		if(parentFile != null && !parentFile.exists())
		    parentFile.mkdirs();
		if(file.exists() && file.isDirectory())
		    file.delete();
		
		// The caller's stream is used only when the file is missing or empty; otherwise the block
		// is written at offset 0 of the file itself. In every branch the block is identifier, then
		// header, then -1 up to headerSize, so the header must fit in headerSize minus the
		// identifier length.
		if(outputStream != null && (!file.exists() || file.length() == 0L) )
		{
			byte data[] = new byte[headerSize];
            System.arraycopy(headerId, 0, data, 0, headerId.length);
            System.arraycopy(header, 0, data, headerId.length, header.length);
            for(int i = header.length + headerId.length; i < data.length; i++)
                data[i] = -1;

            outputStream.write(data);
		
		}
		else if(storage == null)
		{
			RandomAccessFile file1 = new RandomAccessFile(file, "rw");
            try
            {
                // Seeking to 0 and writing exactly headerSize bytes replaces the header block and
                // leaves the bytes after it as they are.
                file1.seek(0L);
                byte data[] = new byte[headerSize];
                System.arraycopy(headerId, 0, data, 0, headerId.length);
                System.arraycopy(header, 0, data, headerId.length, header.length);
                for(int i = header.length + headerId.length; i < data.length; i++)
                    data[i] = -1;

                file1.write(data);
            }
            finally
            {
                file1.close();
            }
		} 
		else
		{
			BlockRandomAccessFile file1 = storage.openRandomAccess(file.getPath(), "rw", append, false);
			try
			{
				file1.seek(0L);
				byte data[] = new byte[headerSize];
				System.arraycopy(headerId, 0, data, 0, headerId.length);
				System.arraycopy(header, 0, data, headerId.length, header.length);
				for(int i = header.length + headerId.length; i < data.length; i++)
					data[i] = -1;

				file1.write(data);
			}
			finally
			{
				file1.close();
			}
		}
	}
	
	/**
	 * Rewrites the whole extension file with identifier, entries and -1 padding. Padding is added
	 * only when the content is shorter than headerSize; longer content is written in full, so this
	 * file can exceed headerSize.
	 */
	private final void writeHeaderExt(byte header[] , File file, boolean lock)
		throws IOException
	{
		OutputStream outputStream;
		if(storage == null)
		{
			File parentFile = file.getParentFile();
	        if(parentFile != null && !parentFile.exists())
	            parentFile.mkdirs();
	        if(file.exists() && file.isDirectory())
	            file.delete();
	        outputStream = new BufferedOutputStream(new FileOutputStream(file), 2048);
	        try
	        {
	            outputStream.write(headerId);
	            outputStream.write(header);
	            if(header.length + headerId.length < headerSize)
	            {
	                byte padding[] = new byte[headerSize - headerId.length - header.length];
	                for(int i = 0; i < padding.length; i++)
	                    padding[i] = -1;

	                outputStream.write(padding);
	            }
	        }
	        finally
	        {
	            outputStream.close();
	        }
		} 
		else
		{
			String name = file.getPath();
	        File parentFile = file.getParentFile();
	        if(parentFile != null && !storage.exists(parentFile.getPath()))
	        	storage.mkdirs(parentFile.getPath());
	        if(storage.isDirectory(name))
	        	storage.delete(name);
	        // The lock flag, which carries the append value from saveHeaderTo, is passed on to the
	        // registry's output stream.
	        outputStream = storage.getOutputStream(name, false, lock, "FileHeader.writeExt");
	        
	        try
	        {
				outputStream.write(headerId);
				outputStream.write(header);
				if(header.length + headerId.length < headerSize)
				{
					byte padding[] = new byte[headerSize - headerId.length - header.length];
				    for(int i = 0; i < padding.length; i++)
				        padding[i] = -1;

				    outputStream.write(padding);
				}
	        }
	        finally
	        {
	        	outputStream.close();
	        }
		}
	}
	
	public final void readHeader()
		throws IOException
	{
        InputStream inputStream = null;
        if(storage != null)
            inputStream = storage.getInputStream(file.getPath());
        else
            inputStream = new BufferedInputStream(new FileInputStream(file), 2048);
        try
        {
            // Reads the identifier first; only the in-place identifier needs all six bytes to
            // match, while the other two are told apart by their first two bytes.
            headerId = new byte[HEADER_ID_LENGTH];
            readFully(inputStream, headerId);
            if(Arrays.equals(HEADER_ID_1, headerId))
            {
                // The rest of the fixed block is read and parsed, which stops at the first -1 byte
                // of padding.
                byte byteSection[] = new byte[headerSize - headerId.length];
                readFully(inputStream, byteSection);
                parse(byteSection);
            } else
            if(HEADER_ID_5A[0] == headerId[0] && HEADER_ID_5A[1] == headerId[1])
            {
                readHeaderExt();
            } else
            if(HEADER_ID_5B[0] == headerId[0] && HEADER_ID_5B[1] == headerId[1])
            {
                String msg = (new StringBuffer()).append("Found HEADER_ID_5B for file '").append(file.toString()).append("'").toString();
                throw new UnexpectedHeaderException(msg);
            } else
            {
                String msg = (new StringBuffer()).append("Incorrect file header '").append(file.toString()).append("'").toString();
                throw new FileHeaderException(msg);
            }
        }
        finally
        {
            // The stream is closed whether parsing succeeds or throws.
            inputStream.close();
        }
	}
	
	/**
	 * Checks the extension file's identifier, then hands the rest of the stream to the parent's
	 * readFrom. extFile must have been given to the four-argument constructor, since the
	 * three-argument one leaves it null.
	 */
	private final void readHeaderExt()
		throws IOException
	{
		byte byteSection[] = new byte[HEADER_ID_LENGTH];
        InputStream inputStream = null;
        if(storage != null)
            inputStream = storage.getInputStream(extFile.getPath());
        else
            inputStream = new BufferedInputStream(new FileInputStream(extFile), 2048);
        try
        {
            readFully(inputStream, byteSection);
            if(HEADER_ID_5B[0] != byteSection[0] || HEADER_ID_5B[1] != byteSection[1])
            {
                String msg = (new StringBuffer()).append("[FileHander.readHeaderExt] Cannot find HEADER_ID_5B for '").append(extFile.toString()).append("'").toString();
                throw new FileHeaderException(msg);
            }
            readFrom(inputStream);
        }
        finally
        {
            inputStream.close();
        }
	}
	
	public final byte[] toByteArray() 
	{
		return buildHeaderBytes();
	}
	
	/**
	 * Always builds a full headerSize block with the in-place identifier, whatever identifier this
	 * header last used. Entries longer than headerSize minus six bytes make the array copy throw.
	 */
	public final byte[] buildHeaderBytes() 
	{
		byte[] data = super.toByteArray();
		byte[] buffer = new byte[headerSize];
		System.arraycopy(HEADER_ID_1, 0, buffer, 0, HEADER_ID_1.length);
		System.arraycopy(data, 0, buffer, HEADER_ID_1.length, data.length);

		for (int i = HEADER_ID_1.length + data.length; i < buffer.length; i++)
			buffer[i] = -1;

		return buffer;
	}
	
	/**
	 * A single read may return fewer bytes than asked for, so reads repeat until the buffer is
	 * full; an early end of stream is reported as AftIndexException.
	 */
	private static final void readFully(InputStream inputStream, byte byteSection[])
		throws IOException
	{
		int readSize = 0;
        do
        {
            int n = inputStream.read(byteSection, readSize, byteSection.length - readSize);
            if(n != -1)
                readSize += n;
            else
                throw new AftIndexException("Block Corruption");
        } while(readSize != byteSection.length);
	}
}
