/*
 * Base for records kept at fixed offsets in a RandomAccessBuffer. Each row is stored as a 0x55
 * start byte, a flags byte, a body written by the subclass, and a 0xAA (-86) end byte. write and
 * read seek to the row's offset and frame the body, and read checks both markers, throwing
 * IOException with the failing position when one is missing. Identity is the offset alone.
 */
package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public abstract class DataRow implements DataRecord, Serializable, OffsetRecord
{
   /**
    * An offset of -1, set by the no-argument constructor, means the row has no position yet; read
    * and write throw IOException until setOffset gives a non-negative value.
    */
   private long    offset;
   private byte    flags;
   
    protected abstract void writeBody(DataOutput  output) throws IOException;
    protected abstract void readBody(DataInput    input ) throws IOException;

    public DataRow()
    {
        this(-1, (byte)0x00);
    }
    
    public DataRow(long offset, byte flags)
    {
        this.offset = offset;
        this.flags  = flags;
    }
    
    public final void setOffset(long offset)
    {
        this.offset = offset;
    }
    
    public final long getOffset()
    {
        return offset;
    }

	/**
	 * Only bit 0 of flags is tested; markAndWrite sets it.
	 */
	public final boolean isFlagSet()
    { return (flags & 1) != 0; }


    public final void markAndWrite(DataOutput output) 
    throws IOException
    {
        // Bit 0 is set on this object before writing, so it stays set in memory even if the write
        // then throws.
        flags = (byte)(flags | 1);
        write(output);
    }
    
    public final synchronized void write(DataOutput output) 
    throws IOException
    {
        if (offset < 0) 
        {
            throw new IOException("[AFTDataFile.Row.write] Seeking Negative Offset. " +
                                  " Offset=0x" + Long.toHexString(offset));
        }
        
        // The stream passed in must be a RandomAccessBuffer; any other DataOutput fails here with
        // ClassCastException.
        RandomAccessBuffer raf = (RandomAccessBuffer)output;
        
        raf.seek(offset);
        
        raf.writeByte(85);   // start of row marker
        raf.writeByte(flags);
        writeBody(raf);
        raf.writeByte(-86);  // end of row marker
        
    }
    
    public final synchronized void read(DataInput input)
    throws IOException
    {
        if (offset < 0) 
        {
            throw new IOException("[AFTDataFile.Row.read] Seeking Negative Offset. " +
                                  " Offset=0x" + Long.toHexString(offset));
        }
        
        RandomAccessBuffer raf = (RandomAccessBuffer)input;
        
        raf.seek(offset);
        if (85 != raf.readByte()) 
        {
            // The file pointer minus one is the offset of the byte that failed the check, not the
            // row start.
            long lOffset = raf.getFilePointer() - 1;
            String msg1 = "[AFTDataFile.Row.read] START_OF_ROW not found. Offset=0x";
            throw new IOException(msg1 + Long.toHexString(lOffset));
        }

        flags = raf.readByte();
        readBody(raf);
        
        if (-86 != raf.readByte()) 
        {
            long lOffset = raf.getFilePointer() - 1;
            String msg2 = "[AFTDataFile.Row.read] END_OF_ROW not found. Offset=0x";
            throw new IOException(msg2 + Long.toHexString(lOffset));
        }
        
        
    }

    /**
     * Rows of any subclass are equal when their offsets match, and hashCode folds the high 32 bits
     * of the offset into the low ones to stay consistent with this.
     */
    public boolean equals(Object oObj)
	{
		boolean blEquals = false;

		if (oObj instanceof DataRow)
		{
			long lOffset = offset;
			DataRow row = (DataRow)oObj;
			long lMyOffset = lOffset;
			long lOtherOffset = row.offset;
			if (lMyOffset == lOtherOffset)
			{
				blEquals = true;
			}
		}

		return blEquals;
	}

    public int hashCode()
	{
		return (int)(offset ^ (offset >>> 32));
	}
   
}
