/*
 * Keeps the rows of one data file in a BlockRandomAccessFile and tracks the position where the
 * next row goes in size. open or openReadOnly builds a FileHeader2 around this object. In the
 * shown code, storage is set only through setStorageOf, and size only through add and setSizeOf,
 * so the static accessors are how other code reaches that state. Every row operation first checks
 * that the file is open and not closed, then reads or writes a DataRow at its offset. close, with
 * an optional flush, ends use, and deleteFile removes the file whenever it is not open.
 */
package com.ixdaria.backup;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * AftDataFile stores rows in a file that starts with a file header.
 */
class AftDataFile implements AftDebugConfig
{
    /**
     * open is true from a successful open or openReadOnly until close; closed becomes true only at
     * close and is cleared again by a later open.
     */
    private boolean open = false;
    private boolean closed = false;
    
    /**
     * Prototype that get uses to make a new row for each read through newInstance.
     */
    private DataRow rowFactory;    
    private File file;    
    private BlockRandomAccessFile storage;
    private FileHeader2 fileStream;
    /**
     * Offset where the next added row starts; add moves it to the file pointer after each write,
     * and findNext scans only below it.
     */
    private long size;
    /**
     * Read only through getModeOf; no instance method uses it.
     */
    private int mode;

    /**
     * Create a data file.
     */
    public AftDataFile( File file, int mode, DataRow rowFactory )
    {
        this.file = file;
        this.mode = mode;
        this.rowFactory = rowFactory;
    }
    
    /**
     * Unlike open, this does not reject a second call and passes false to FileHeader2; both leave
     * open true and closed false.
     */
    public final void openReadOnly() throws EOFException
    {
        fileStream = new FileHeader2( this, false );
        open = true;
        closed = false;
    }    
    
    public final void open() throws IOException
    {
        if ( DEBUG ) System.out.println
        (
            DateUtil.getTimestamp() + "[AFTDataFile.open] Open " + file.getPath() 
        );
        
        // A second open is rejected here, but a closed file has open false, so it may be opened
        // again, which resets closed.
        if ( open )
        {      
            String m = 
            (
                "[AFTDataFile.open] '" + file.getPath()  + "' has been " +
                "opened already"
            );
            throw new IOException( m );            
        }
        
        fileStream = new FileHeader2( this, true );
        open = true;
        closed = false;         
    }    
            
    /**
     * Closes the file, flushing cached operations first if asked to
     */
    public final synchronized void close( boolean flushFirst ) throws IOException
    {        
        // Closing a file that is not open does nothing, so a repeated close returns at once.
        if ( !open ) return;
    
        if ( DEBUG ) System.out.println
        (
            DateUtil.getTimestamp() + "[AFTDataFile.close] Close " + file.getPath() 
        );

        // flush runs before open is cleared, because flush itself rejects a file that is not open.
        if ( flushFirst ) flush();            
        // storage is null if setStorageOf was never called.
        if ( storage != null ) storage.close( flushFirst );
        // Clearing open makes later row operations fail at their first check with a 'has not been
        // opened' message.
        open = false;
        closed = true;
    }    
    
    /** Adds a row to the end of the file */
    public final synchronized long add( DataRow row ) throws IOException
    {        
        if ( !open )
        {
            String m =
            (
                "[AFTDataFile.add] '" + file.getPath()  + "' has not been " +
                "opened"
            );
            throw new IOException( m );            
        }

        if ( closed )
        {
            String m =
            (
                "[AFTDataFile.add] '" + file.getPath()  + "' has been " +
                "closed already"
            );
            throw new IOException( m );            
        }
        
        // offset only feeds the debug output; the returned offset comes from the row after
        // setOffset.
        long offset = size;
        if(DEBUG)
        System.out.println(DateUtil.getTimestamp()+"[AFTDataFile.add] Adding ... " 
            + Long.toHexString( offset ) + " Row=" + row.toString());
        
        // The new row is placed at the current end: with size 16 and a write that leaves the file
        // pointer at 56, add returns 16 and size becomes 56.
        row.setOffset( size );
        row.write( storage );                
        size = storage.getFilePointer(); 
        
        if(DEBUG)
        System.out.println(DateUtil.getTimestamp()+"[AFTDataFile.add] Added"
            + " Offset=0x" + Long.toHexString( size ) + " Row=" + row.toString());
        return row.getOffset();
    }
    
    /** Update an existing row. */ 
    public final synchronized void update( DataRow row ) throws IOException
    {
        if ( !open )
        {
            String m =
            (
                "[AFTDataFile.update] '" + file.getPath()  + "' has not been " +
                "opened"
            );
            throw new IOException( m );            
        }

        if ( closed )
        {
            String m =
            (
                "[AFTDataFile.update] '" + file.getPath()  + "' has been " +
                "closed already"
            );
            throw new IOException( m );            
        }
        
        // The row is written at whatever offset it already carries, and size is left unchanged.
        row.write( storage );
    }    
        
    /** Marks the row at the given offset as deleted. */
    public final synchronized void delete( long offset ) throws IOException
    {
        if ( !open )
        {
            String m =
            (
                "[AFTDataFile.delete] '" + file.getPath()  + "' has not been " +
                "opened"
            );
            throw new IOException( m );            
        }

        if ( closed )
        {
            String m = 
            (
                "[AFTDataFile.delete] '" + file.getPath()  + "' has been " +
                "closed already"
            );
            throw new IOException( m );            
        }

        // A fresh row is read at the offset and marked there; get repeats the open and closed
        // checks.
        DataRow row = get( offset );
        row.markDeleted( storage );        
        
        if ( DEBUG ) System.out.println
        (
            "Deleted Offset=0x" + Long.toHexString(offset) + 
            " File=" + file.getName() + " " + row.toString()
        );
    }
            
    /** Marks a row as deleted. */
    public final synchronized void deleteRow( DataRow row ) throws IOException
    {
        // Only the row's offset is used: a fresh copy is read and marked, not the object passed
        // in.
        delete( row.getOffset() );
    }
    
    /** Finds the next non-deleted row from the given offset. This is to recover a table */
    public final synchronized long findNext( long offset, DataRow row ) throws IOException
    {
        if ( !open )
        {
            String m =
            (
                "[AFTDataFile.list] '" + file.getPath()  + "' has not been " +
                "opened"
            );
            throw new IOException( m );            
        }

        if ( closed )
        {
            String m =
            (
                "[AFTDataFile.list] '" + file.getPath()  + "' has been " +
                "closed already"
            );
            throw new IOException( m );            
        }
        
        /** Rows start after the 16-byte file header */
        if ( offset < 16L )
        {
            // Offsets inside the header, including 0 or negative values, are raised to 16 so a
            // scan can start from zero.
            offset = 16L;
        }
                
        // Rows are read back to back: the file pointer after each read becomes the next offset.
        for ( ; offset < size; )
        {
            row.setOffset( offset );
            row.read( storage );                        
            if ( !row.isDeleted() )
            {
                // Returns the position just past the live row, not its start, and the row argument
                // now holds that row's data. From 0: the row at 16 is deleted and ends at 56, the
                // row at 56 is live and ends at 90, so 90 is returned, and passing 90 back
                // continues the scan.
                return storage.getFilePointer();
            }
            offset = storage.getFilePointer();
        }
        // -1 means no live row lies between the start offset and size, including when the offset
        // is already at or past size.
        return -1;        
    }
    
    /** Deletes the file */
    public final synchronized void deleteFile() throws IOException
    {        
        // Deletion is refused only while the file is open; after close, or before any open, it
        // goes ahead.
        if ( !closed && open )
        {
            String m =
            (
                "[AFTDataFile.deleteFile] '" + file.getPath()  + "' has not " +
                "been closed"
            );
            throw new IOException( m );            
        }
    
        if ( DEBUG )
        {
            System.out.println
            (
                DateUtil.getTimestamp() + "[AFTDataFile.deleteFile] Delete " +
                file.getPath() 
            );
        }

        // Storage is closed first, without a flush, before the file itself is deleted.
        if ( storage != null ) storage.close( false );
        if ( file != null ) file.delete();
    }
    
    /** Gets the row object at the specified offset */
    public final synchronized DataRow get( long offset ) throws IOException
    {
        if ( !open )
        {
            String m = 
            (
                "[AFTDataFile.get] '" + file.getPath()  + "' has not been " +
                "opened"
            );
            throw new IOException( m );            
        }

        if ( closed )
        {
            String m = 
            (
                "[AFTDataFile.get] '" + file.getPath()  + "' has been " +
                "closed already"
            );
            throw new IOException( m );            
        }
        
        try
        {
            // Each call returns a new row from rowFactory, so callers never hold the prototype.
            DataRow row = ( DataRow )( rowFactory.newInstance() );
            row.setOffset( offset );
            row.read( storage );
            return row;
        }
        catch ( IOException e )
        {
            // The rethrown message adds the thread and the absolute path to the original message;
            // the original exception is not attached as its cause.
            String m =
            (
                Thread.currentThread() + "[AFTDataFile.get] Error getting row from" +
                " File='" + file.getAbsolutePath() + "'" +
                " Reason=" + e.getMessage()
            );
            throw new IOException( m );
        }
    }
    
    /** Gets the size of this file */
    public final synchronized long getSize()
    {
        return size;
    }
    
    public final synchronized File getFile()
    {
        return file;
    }
	
    /** Flushes the write buffer to disk */
    public final synchronized void flush() throws IOException
    {        
        if ( !open )
        {
            String m =
            (
                "[AFTDataFile.flush] '" + file.getPath()  + "' has not been " +
                "opened"
            );
            throw new IOException( m );            
        }

        if ( closed )
        {
            String m =
            (
                "[AFTDataFile.flush] '" + file.getPath()  + "' has been " +
                "closed already"
            );
            throw new IOException( m );            
        }
        
        if(storage != null) 
        {
            // Both flushes happen only once storage is set; fileStream is flushed first, then
            // storage.
            fileStream.flush();
            storage.flush();
        }        
    }
    
    /**
     * Stores the given BlockRandomAccessFile.
     */
    static final BlockRandomAccessFile setStorageOf
    ( 
        AftDataFile adf, 
        BlockRandomAccessFile storage 
    )
    {
        // Returns the storage it stored, so the call can be used inside an assignment.
        adf.storage = storage;
        return storage;
    }    

    /**
     * Gets the 'file' member.
     */
    static final File getFileOf( AftDataFile adf )
    {
        return adf.file;
    } 
    
    /**
     * Retrieves the mode.
     */
    static final int getModeOf( AftDataFile adf )
    {
        return adf.mode;
    }    
   

    /**
     * Retrieves the 'storage' object.
     */
    static final BlockRandomAccessFile getStorageOf( AftDataFile adf )
    {
        return adf.storage;
    }

    /**
     * Retrieves the 'size' member.
     */
    static final long getSizeOf( AftDataFile adf )
    {
        return adf.size;
    }

    /**
     * Sets the size member.
     */
    static final long setSizeOf( AftDataFile adf, long size )
    {
        // Sets both where the next add writes and the limit findNext scans to; returns the value
        // set.
        adf.size = size;
        return size;
    }    
}
