/*
 * Pairs a row id and a key with a raw byte payload, and serializes only the payload: encode
 * appends the bytes to a buffer, finish reports their length, and decode reads a given length
 * back. The copy constructor and clone build a new row id from the source's, clone the key and
 * copy the payload array.
 */
package com.ixdaria.obc;

import com.ixdaria.backup.RowId;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;

public class SimpleValue implements DataFilter, BlockDBFlags
{
    private RowId rowId;

    private ByteKey key;

    private byte[] data;

    // ///////////////////////////////////////////////////////////////////////////
    // constructors
    // ///////////////////////////////////////////////////////////////////////////
    public SimpleValue()
    {
    }

    public SimpleValue(SimpleValue other)
    {
        // A null key stays null; the payload array is copied in the private constructor below.
        this(new RowId(other.rowId), other.data, (other.key == null ? null : (ByteKey) other.key.clone()));
    }

    private SimpleValue(RowId rowId, byte[] data, ByteKey key)
    {
        this.rowId = rowId;
        this.key = key;
        // A null payload stays null; otherwise the array is copied so later changes to the source
        // array do not reach this value.
        if (data == null)
        {
            this.data = null;
        }
        else
        {
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, data.length);
        }
    }

    public final RowId getInput()
    {
        return rowId;
    }

    public final void setInput(RowId input)
    {
        this.rowId = input;
    }

    public final ByteKey getOutput()
    {
        return key;
    }

    public final void setOutput(ByteKey output)
    {
        this.key = output;
    }

    /**
     * A null buff only measures: size 10 with a 4-byte payload returns 14 either way. capacity is
     * not consulted, so the caller must leave room for the payload after size.
     */
    public int encode(byte[] buff, int size, int capacity) throws BackupException
    {
        if (buff != null)
        {
            System.arraycopy(data, 0, buff, size, data.length);
        }
        return size + data.length;
    }

    public int finish() throws BackupException
    {
        return data.length;
    }

    /**
     * Replaces the payload with length bytes from buff starting at index and returns the index
     * just past them; for example, index 4 and length 3 return 7. Row id and key are untouched.
     */
    public int decode(byte[] buff, int index, int length) throws BackupException
    {
        int off = index;
        this.data = new byte[length];
        System.arraycopy(buff, off, this.data, 0, length);
        off += length;
        return off;
    }

    public boolean equals(Object obj)
    {
        // Comparing with anything not a SimpleValue, including null, throws instead of returning
        // false.
        if (obj instanceof SimpleValue) ;
        else
        {
            throw new RuntimeException("[IBptree.SimpleValue.compareTo] other is not of SimpleValue type!");
        }
        SimpleValue other = (SimpleValue) obj;

        // If either row id is null the result is false, so a value with a null row id is not equal
        // even to itself.
        if (rowId != null && other.rowId != null) ;
        else
        {
            return false;
        }

        return rowId.equals(other.getInput())
            && (key == null ? other.key == null : key.equals(other.key))
            && Arrays.equals(data, other.data);
    }

    /**
     * Equal values share an equal row id, so hashing it alone agrees with equals; -1 stands for a
     * null row id.
     */
    public int hashCode()
    {
        // only the row id is hashed
        return rowId == null ? -1 : rowId.hashCode();
    }

    public String toString()
    {
        try
        {
            String formatString = "[IBptree.SimpleValue] IKey=''{0}'' RowID=''{1}'' Content=''{2}''";
            // The payload is shown as UTF-8 text; the doubled quotes in the pattern print as
            // single quotes around each field.
            Object[] args = new String[] {
                key == null ? "null" : key.toString(), rowId == null ? "null" : rowId.toString(),
                data == null ? "null" : new String(data, "UTF8") };
            return MessageFormat.format(formatString, args);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("[IBptree.SimpleValue.toString] UnsupportedEncodingException="
                + e.getMessage());
        }
    }

    public Object clone()
    {
        return new SimpleValue(this);
    }
}
