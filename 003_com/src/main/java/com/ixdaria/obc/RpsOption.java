/*
 * Typed option value backed by a slice of a byte array, given by offset and length; type -1 means
 * untyped. The constructors encode a byte, a boolean as 1 or 0, a short or long through
 * SizeFormatter2, or a string as UTF-8, and each slice covers its whole array. The no-argument
 * constructor allocates a 2048-byte buffer. asString decodes the slice as UTF-8.
 */
package com.ixdaria.obc;

import java.io.UnsupportedEncodingException;

class RpsOption
{
  byte type;
  byte[] data;
  int offset;
  int length;

  public RpsOption()
  {
    this((byte)-1, new byte[2048], 0, 2048);
  }

  /**
   * The array is stored as given, not copied, so later changes to it show through.
   */
  public RpsOption(byte[] data)
  {
    this((byte)-1, data, 0, data.length);
  }

  public RpsOption(byte type, byte[] data)
  {
    this(type, data, 0, data.length);
  }

  public RpsOption(byte type, byte value)
  {
    this.type = type;
    this.data = new byte[1];
    this.data[0] = value;
    this.offset = 0;
    this.length = 1;
  }

  public RpsOption(byte type, boolean value)
  {
    this.type = type;
    this.data = new byte[1];
    this.data[0] = (value ? (byte)1 : (byte)0);
    this.offset = 0;
    this.length = 1;
  }

  public RpsOption(byte type, short value)
  {
    this.type = type;
    this.data = SizeFormatter2.shortToBytes(value);
    this.offset = 0;
    this.length = this.data.length;
  }

  public RpsOption(byte type, long value)
  {
    this.type = type;
    this.data = SizeFormatter2.longToBytes(value);
    this.offset = 0;
    this.length = this.data.length;
  }

  public RpsOption(byte type, String value)
  {
    this.type = type;
    try
    {
      this.data = value.getBytes("UTF8");
    }
    catch(UnsupportedEncodingException e)
    {
      // Falls back to the platform default charset if UTF8 is unsupported.
      this.data = value.getBytes();
    }
    this.offset = 0;
    this.length = this.data.length;
  }

  public RpsOption(byte type, byte[] data, int offset, int length)
  {
    this.type = type;
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

  /**
   * Keeps the buffer; because length becomes 0, asString then returns an empty string.
   */
  public final void clear()
  {
    this.type = -1;
    this.offset = 0;
    this.length = 0;
  }

  public final String asString()
  {
    // An offset or length of -1 marks a missing value and yields an empty string.
    if ((this.data == null) || (this.offset == -1) || (this.length == -1))
    {
      return "";
    }

    try
    {
      return new String(this.data, this.offset, this.length, "UTF8");
    }
    catch(UnsupportedEncodingException e)
    {
    }
    return new String(this.data, this.offset, this.length);
  }
}
