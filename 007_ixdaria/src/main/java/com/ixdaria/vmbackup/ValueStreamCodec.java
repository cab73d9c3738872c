/*
 * Writes and reads values on DataOutput and DataInput streams in a fixed binary layout: fixed-size
 * primitives as they are, nullable values behind a one-byte presence flag, tagged values as a type
 * byte plus their text, calendars as zone id plus epoch milliseconds, and enums as a short
 * ordinal. The stream describes itself only through these flags and tags, so a reader must call
 * the read methods in exactly the order the writer used. Lombok's SneakyThrows lets IOExceptions
 * from the stream escape without being declared. The class keeps no state.
 */
package com.ixdaria.vmbackup;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Calendar;
import java.util.TimeZone;

import lombok.SneakyThrows;

/**
 * Note: The write/read method follows this sequence: writePresenceFlag(), write each property value.
 */
public class ValueStreamCodec
{
    @SneakyThrows
    public void writeBoolean(DataOutput out, boolean flag)
    {
        out.writeBoolean(flag);
    }

    @SneakyThrows
    public boolean readBoolean(DataInput in, boolean flag)
    {
        return in.readBoolean();
    }

    /**
     * Writes a byte 0 for null, or 1 followed by the boolean byte; readNullableBoolean reverses
     * this.
     */
    @SneakyThrows
    public void writeNullableBoolean(DataOutput out, Boolean nullableFlag)
    {
        if (nullableFlag == null)
        {
            out.writeByte(0);
        }
        else
        {
            out.writeByte(1);
            out.writeBoolean(nullableFlag);
        }
    }

    @SneakyThrows
    public Boolean readNullableBoolean(DataInput in, Boolean nullableFlag)
    {
        // Any positive flag byte means present; zero or a negative byte yields null without
        // reading further.
        return (in.readByte() > 0)? in.readBoolean() : null;
    }

    @SneakyThrows
    public void writeByte(DataOutput out, byte key)
    {
        out.writeByte(key);
    }

    @SneakyThrows
    public byte readByte(DataInput in, byte key)
    {
        return in.readByte();
    }

    @SneakyThrows
    public void writeLong(DataOutput out, long longVal)
    {
        out.writeLong(longVal);
    }

    @SneakyThrows
    public long readLong(DataInput in, long longVal)
    {
        return in.readLong();
    }

    @SneakyThrows
    public void writeNullableLong(DataOutput out, Long nullableLong)
    {
        if (nullableLong == null)
        {
            out.writeByte(0);
        }
        else
        {
            out.writeByte(1); // flag present
            out.writeLong(nullableLong);
        }
    }

    @SneakyThrows
    public Long readNullableLong(DataInput in, Long nullableLong)
    {
        return (in.readByte() > 0) ? in.readLong() : null;
    }

    @SneakyThrows
    public void writeInt(DataOutput out, int intVal)
    {
        out.writeInt(intVal);
    }

    @SneakyThrows
    public int readInt(DataInput in, int intVal)
    {
        return in.readInt();
    }

    @SneakyThrows
    public void writeNullableInt(DataOutput out, Integer nullableInt)
    {
        if (nullableInt == null)
        {
            out.writeByte(0);
        }
        else
        {
            out.writeByte(1); // flag present
            out.writeInt(nullableInt);
        }
    }

    @SneakyThrows
    public Integer readNullableInt(DataInput in, Integer nullableInt)
    {
        return (in.readByte() > 0) ? in.readInt() : null;
    }

    @SneakyThrows
    public void writeShort(DataOutput out, short shortVal)
    {
        out.writeShort(shortVal);
    }

    @SneakyThrows
    public short readShort(DataInput in, short shortVal)
    {
        return in.readShort();
    }

    @SneakyThrows
    public void writeNullableShort(DataOutput out, Short nullableShort)
    {
        if (nullableShort == null)
        {
            out.writeByte(0);
        }
        else
        {
            out.writeByte(1); // flag present
            out.writeShort((short) nullableShort);
        }
    }

    @SneakyThrows
    public Short readNullableShort(DataInput in, Short nullableShort)
    {
        return (in.readByte() > 0)? in.readShort() : null;
    }

    /**
     * Null writes a single 0 byte; otherwise it writes 1, then writeUTF's two-byte length and
     * modified UTF-8 data, so "ab" becomes 01 00 02 61 62. writeUTF throws if the encoded form
     * exceeds 65535 bytes.
     */
    @SneakyThrows
    public void writeString(DataOutput out, String stringVal)
    {
        if (stringVal == null)
        {
            out.writeByte(0);
        }
        else
        {
            out.writeByte(1); // flag present
            out.writeUTF(stringVal);
        }
    }

    @SneakyThrows
    public String readString(DataInput in, String stringVal)
    {
        return (in.readByte() > 0) ? in.readUTF() : null;
    }

    /**
     * Writes a type tag (the ValueType ordinal as one byte) and then the value's toString text
     * through writeUTF; Integer 42 becomes the Integer tag followed by UTF "42". Null writes only
     * the tag, and any type not handled by the branches throws ConfigException.
     */
    @SneakyThrows
    public void writeValue(DataOutput out, Object value)
    {
        if (value == null)
        {
            out.writeByte(ValueType.Null.ordinal());
        }
        else if (value instanceof Calendar)
        {
            out.writeByte(ValueType.Null.ordinal());
        }
        else
        {
            if (value instanceof Boolean)
            {
                out.writeByte(ValueType.Boolean.ordinal());
            }
            else if (value instanceof Byte)
            {
                out.writeByte(ValueType.Byte.ordinal());
            }
            else if (value instanceof Character)
            {
                out.writeByte(ValueType.Char.ordinal());
            }
            else if (value instanceof Double)
            {
                out.writeByte(ValueType.Double.ordinal());
            }
            else if (value instanceof Float)
            {
                out.writeByte(ValueType.Float.ordinal());
            }
            else if (value instanceof Long)
            {
                out.writeByte(ValueType.Long.ordinal());
            }
            else if (value instanceof Integer)
            {
                out.writeByte(ValueType.Integer.ordinal());
            }
            else if (value instanceof Short)
            {
                out.writeByte(ValueType.Short.ordinal());
            }
            else if (value instanceof String)
            {
                out.writeByte(ValueType.String.ordinal());
            }
            else
            {
                throw new ConfigException("[writeValue(Object)] Unknown method argument type =" + value.toString());
            }

            out.writeUTF(value.toString());
        }
    }

    /**
     * Reads the tag byte, then parses the UTF text with the boxed type's string constructor; Char
     * keeps only the first character, and Boolean yields true only for "true" in any letter case.
     * A Null tag reads nothing more.
     */
    @SneakyThrows
    public Object readValue(DataInput in, Object value)
    {
        Object retrievedValue = null;

        ValueType type = ValueType.fromOrdinal((short) in.readByte());

        if (type == ValueType.Null)
        {
            // no value persisted
            retrievedValue = null;
        }
        else if (type == ValueType.Boolean)
        {
            retrievedValue = new Boolean(in.readUTF());
        }
        else if (type == ValueType.Byte)
        {
            retrievedValue = new Byte(in.readUTF());
        }
        else if (type == ValueType.Char)
        {
            retrievedValue = new Character(in.readUTF().charAt(0));
        }
        else if (type == ValueType.Double)
        {
            retrievedValue = new Double(in.readUTF());
        }
        else if (type == ValueType.Float)
        {
            retrievedValue = new Float(in.readUTF());
        }
        else if (type == ValueType.Long)
        {
            retrievedValue = new Long(in.readUTF());
        }
        else if (type == ValueType.Integer)
        {
            retrievedValue = new Integer(in.readUTF());
        }
        else if (type == ValueType.Short)
        {
            retrievedValue = new Short(in.readUTF());
        }
        else if (type == ValueType.String)
        {
            retrievedValue = in.readUTF();
        }
        else
        {
            throw new ConfigException("[readValue(Object)] Unknown ObjectValType=" + type.toString());
        }

        return retrievedValue;
    }

    /**
     * Writes a presence byte, then the zone id as a nullable string with its own flag byte, then
     * the time as an 8-byte long; a null calendar writes only the 0 byte.
     */
    public void writeCalendar(DataOutput out, Calendar calendar)
    {
        if (!writePresenceFlag(out, calendar))
        {
            return;
        }
        writeString(out, calendar.getTimeZone().getID());
        writeLong(out, calendar.getTimeInMillis());
    }

    public Calendar readCalendar(DataInput in, Calendar calendar)
    {
        if (!readPresenceFlag(in)) return null;
        // The zone is restored from its id before the milliseconds are set, so both the instant
        // and the zone match what was written; TimeZone.getTimeZone falls back to GMT for an
        // unknown id.
        Calendar ret = Calendar.getInstance(TimeZone.getTimeZone(readString(in, (String) null)));
        ret.setTimeInMillis(readLong(in, 0L));
        return ret;
    }

    /**
     * Writes an int value as a short.
     *
     * @param out
     * @param intValue
     *        Value will be saved in 2 bytes only.
     */
    @SneakyThrows
    public void writeIntAsShort(DataOutput out, int intValue)
    {
        // Only the low 16 bits are kept: 70000 is written as 4464.
        out.writeShort(intValue);
    }

    /**
     *
     * @param in
     * @return intValue
     *         Read back int value saved into 2 bytes only.
     *
     */
    @SneakyThrows
    public short readIntAsShort(DataInput in)
    {
        // The value comes back signed, so 40000 written by writeIntAsShort reads as -25536;
        // masking with 0xFFFF recovers the 0 to 65535 range.
        return in.readShort();
    }

    /**
     * Write 1 byte (non-zero) if value is not null, otherwise (zero) if value is null.
     * 0/1 meaning if present flag to indicate if the next field is saved or not.
     *
     * @param out
     * @param o
     *        Object-based field. if o is null then write as 0, otherwise as 1.
     * @return boolean
     *         If o is null then return false, otherwise true.
     */
    @SneakyThrows
    public boolean writePresenceFlag(DataOutput out, Object o)
    {
        if (o != null)
        {
            out.writeByte(1);
            return true;
        }

        out.writeByte(0);
        return false;
    }

    /**
     * Read and parse 1 byte
     *
     * @param in
     * @return
     * 0/1 meaning if present flag to indicate if the next field is saved or not.
     */
    @SneakyThrows
    public boolean readPresenceFlag(DataInput in)
    {
        return (in.readByte() > 0);
    }

    /**
     * Writes the ordinal as a two-byte short, with -1 standing for null; readEnumOrdinal returns
     * that raw short, and the caller maps it back to a constant.
     */
    @SneakyThrows
    public void writeEnum(DataOutput out, Enum enumValue)
    {
        if (enumValue == null)
        {
            out.writeShort(-1);
        }
        else
        {
            out.writeShort(enumValue.ordinal());
        }
    }

    @SneakyThrows
    public short readEnumOrdinal(DataInput in)
    {
        return in.readShort();
    }

    /**
     * Returns a new codec on every call; since it holds no fields, instances are interchangeable.
     */
    public static ValueStreamCodec getInstance()
    {
        return new ValueStreamCodec();
    }

    private ValueStreamCodec()
    {
    }
}
