package com.ixdaria.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>This is the wrapper class that acts as the container for a list of
 * attributes or block entries. When converted to bytes, this object will
 * be surrounded by one begin and end marker.</p>
 *
 */
public class TaggedDataBlock
{
    /**
     * Every serialized block is wrapped in these begin and end markers; size, writeTo and
     * toByteArray all count them.
     */
    protected final static BlockAttribute beginMarker = new BlockAttribute("B", "Y");
    protected final static byte[] beginBytes = beginMarker.toBytes();
    protected final static BlockAttribute endMarker = new BlockAttribute("E", "Y");
    protected final static byte[] endBytes = endMarker.toBytes();

    /**
     * Hold a list of block entries
     */
    protected LinkedList entries = new LinkedList();

    /**
     * Add the definition of a new attribute into this
     * block file.
     * @param name String The name of the attribute
     * @param value String The value of the definition.
     */
    public final void addString(String name, String value)
    {
        BlockAttribute entry = new BlockAttribute(name, value);
        addEntry(entry);
    }

    /**
     * Add a block entry into this block file
     * @param entry BlockEntry
     */
    public final void addEntry(BlockEntry entry)
    {
        entries.add(entry);
    }

    /**
     * Add the definition of a new attribute into this
     * block file.
     *
     * @param name  String
     * @param value byte[]
     */
    public final void addBytes(String name, byte[] value)
    {
        BlockAttribute entry = new BlockAttribute(name, value);
        addEntry(entry);
    }

    /**
     * Return the value of the block with specified name
     * @param name String The name of the block to retrieve.
     * @return String The value of the block. Return null
     *  if such a value is not found.
     */
    public final String getString(String name)
    {
        try
        {
            byte[] bytes = getBytes(name);
            if (bytes == null) return null;
            // Values are decoded as UTF-8, the same charset putString encodes with.
            return new String(bytes, "UTF8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // Returns this literal text instead of null, so callers cannot tell it from a real
            // value.
            return "Encoding Exception";
        }
    }

    /**
     * Put a long value into this block file
     * @param name the name of the entry
     * @param l the value of the entry
     */
    public final void putLong(String name, long l)
    {
        putString(name, Long.toString(l));
    }

    public final void putString(String name, String value)
    {
        if (value == null)
        {
            // A null value is stored as the empty value, not skipped.
            putEntry(name, BlockAttribute.EMPTY_VALUE, false);
        }
        else
        {
            byte[] buf = null;
            try
            {
                buf = value.getBytes("UTF8");
            }
            catch (UnsupportedEncodingException ex)
            {
                buf = value.getBytes();
            }
            putEntry(name, buf, false);
        }
    }

    public final void putRawBytes(String entry, byte[] data)
    {
        putEntry(entry, data, true);
    }

    /**
     * Put an entry name value into this block file.
     * If a block with same name is already exists, then
     * update the value, if not, then create a new entry.
     * @param entry name
     * @param data entry value
     * @param rawValue boolean
     *  if true, the entry value will be writen as the byte array
     *  if false, the bytes of this value will be writen
     */
    public final void putEntry(String entry, byte[] data, boolean rawValue)
    {
        // Updates the first entry with a matching name; an existing entry only gets the new value,
        // and its raw flag stays as it was.
        for (int i = 0; i < entries.size(); i++)
        {
            BlockAttribute attr = (BlockAttribute)entries.get(i);
            if (attr.getName().equals(entry))
            {
                attr.setValue(data);
                return;
            }
        }

        /* if we reach here, that means no result is found. Add a new block now */
        BlockAttribute attribute = new BlockAttribute(entry, data, 0, data.length, rawValue);
        addEntry(attribute);
    }

    /**
     * Return the size of this block file has.
     * @return int the size of the block
     */
    public int size()
    {
        // Must match what toByteArray writes, since it sizes that buffer; null entries are skipped
        // in both.
        int sizeOfBlock = beginBytes.length;
        Iterator iter = entries.iterator();
        BlockAttribute entry;
        while (iter.hasNext())
        {
            entry = (BlockAttribute)iter.next();
            if (entry != null)
            {
                sizeOfBlock += entry.getSize();
            }
        }

        sizeOfBlock += endBytes.length;

        return sizeOfBlock;
    }

    /**
     * Get the block with the specified name from this file
     * @param name the name of the block
     * @return null if not found.
     */
    public final byte[] getBytes(String name)
    {
        BlockEntry entry;
        Iterator iter = entries.iterator();
        while (iter.hasNext())
        {
            entry = (BlockAttribute)iter.next();
            if (entry == null) continue;
            // The first entry with a matching name wins.
            if (entry.getName().equals(name))
                return entry.getBytes();
        }
        return null;
    }

    /**
     * Write this block into the output stream
     * @param out OutputStream
     * @return the number of bytes that is writen into the output stream
     */
    public int writeTo(OutputStream out)
    throws IOException
    {
        out.write(beginBytes);
        int sizeOfBlock = beginBytes.length;

        Iterator iter = entries.iterator();
        BlockAttribute entry;
        while (iter.hasNext())
        {
            entry = (BlockAttribute)iter.next();
            if (entry != null)
            {
                sizeOfBlock += entry.writeTo(out);
            }
        }

        out.write(endBytes);
        sizeOfBlock += endBytes.length;

        return sizeOfBlock;
    }

    /**
     * Return the block file as the byte array
     * @return byte[] the bytes
     */
    public byte[] toByteArray()
    {
        byte[] buf = new byte[size()];
        int indexOfBuffer = 0;
        System.arraycopy(this.beginBytes, 0, buf, indexOfBuffer, this.beginBytes.length);
        indexOfBuffer += this.beginBytes.length;

        Iterator iter = entries.iterator();
        BlockAttribute entry;
        while (iter.hasNext())
        {
            entry = (BlockAttribute)iter.next();
            if (entry != null)
            {
                indexOfBuffer += entry.copyInto(buf, indexOfBuffer);
            }
        }

        System.arraycopy(this.endBytes, 0, buf, indexOfBuffer, this.endBytes.length);

        return buf;
    }

    /**
     * Parse the entire data array as a aftinfo file
     */
    public void parse(byte[] bytes)
        throws AftIndexException
    {
        parseFrom(bytes, 0);
    }

    /**
     * Starting from a certain position in the array,
     * parse a block file.
     */
    public void parseFrom(byte[] bytes, int from)
    throws AftIndexException
    {
        // Replaces any earlier entries; parsing stops at the end marker or at the end of the
        // array.
        entries = new LinkedList();
        while (bytes.length > from)
        {
            BlockEntry entry = BlockAttribute.parse(bytes, from);
            if (entry.equals(endMarker)) break;
            if (!entry.equals(beginMarker)) addEntry(entry);
            from += entry.getSize();
        }
    }

    /**
     * Read this info file from the input stream
     * @param input the InputStream to read the fields from
     */
    public final void readFrom(InputStream input)
        throws IOException
    {
        // Replaces any earlier entries; reading stops when read returns null.
        entries = new LinkedList();

        while (true)
        {
            BlockAttribute entry = BlockAttribute.read(input);
            if (entry == null) break;
            if (!entry.equals(beginMarker)) addEntry(entry);
        }
    }

    /**
     * clear(remove) all block entries from the attribute list
     */
    public void clear()
    {
        entries.clear();
    }

    /**
     * Convert this block file to string
     * @return String
     */
    public String toString()
    {
        // Decodes with the platform default charset, not UTF-8.
        return new String(toByteArray());
    }
}
