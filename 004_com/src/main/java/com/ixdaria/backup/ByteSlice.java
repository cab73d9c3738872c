/*
 * Holds a tagged view of a byte array (data, offset, length). It can be built from a single byte,
 * a boolean, a short, a long or a string, or it can wrap a caller's buffer by reference without
 * copying it. asString decodes the viewed range back as UTF-8.
 */
package com.ixdaria.backup;

import java.io.UnsupportedEncodingException;

class ByteSlice
{
    byte[] data;
    
    int offset;
    
    int length;
    
    byte tag;
    
    public ByteSlice()
    {
        // With no arguments the slice gets a fresh 2048-byte buffer and spans all of it; -1 is the
        // same tag value that clear restores.
        this( (byte)-1, new byte[2048], 0, 2048);
    }
    
    public ByteSlice( byte[] buf )
    {
        this( (byte)-1, buf, 0, buf.length);
    }
    
    public ByteSlice( byte tag, byte[] buf )
    {
        this( tag, buf, 0, buf.length);
    }
    
    public ByteSlice( byte tag, byte value )
    {
        this.tag = tag;
        data = new byte[1];
        data[0] = value;
        offset = 0;
        length = 1;
    }
    
    public ByteSlice( byte tag, boolean value )
    {
        this.tag = tag;
        data = new byte[1];
        // true is stored as 1 and false as 0.
        data[0] = value ? (byte)1 : 0;
        offset = 0;
        length = 1;
    }
    
    public ByteSlice( byte tag, short value )
    {
        this.tag = tag;
        data = SizeFormatter.shortToBytes( value );
        offset = 0;
        length = data.length;
    }
    
    public ByteSlice( byte tag, long value )
    {
        this.tag = tag;
        data = SizeFormatter.longToBytes( value );
        offset = 0;
        length = data.length;
    }
    
    public ByteSlice( byte tag, String value )
    {
        this.tag = tag;
        try
        {
            // Strings are encoded as UTF-8; if the runtime rejects that charset name, the platform
            // default encoding is used instead.
            data = value.getBytes( "UTF8");
        }
        catch ( UnsupportedEncodingException ex )
        {
            data = value.getBytes();
        }
        offset = 0;
        length = data.length;
    }
    
    public ByteSlice( byte tag, byte[] buf, int offset, int length )
    {
        this.tag = tag;
        data = buf;
        this.offset = offset;
        this.length = length;
    }
    
    public final void clear()
    {
        // Tag and range are reset but the buffer is kept. After clear, asString yields an empty
        // string because length is 0.
        tag = -1;
        offset = 0;
        length = 0;
    }
    
    public final String asString()
    {
        // A missing buffer, or an offset or length of -1, yields the empty string rather than an
        // exception.
        if ( data != null && offset != -1 && length != -1 )
        {
            try
            {
                return new String( data, offset, length, "UTF8");
            }
            catch ( UnsupportedEncodingException ex )
            {
                return new String( data, offset, length);
            }
        }
        else
        {
            return "";
        }
    }
}
