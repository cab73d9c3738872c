package com.ixdaria.obc;

import java.io.UnsupportedEncodingException;

/**
 * A type tag plus a slice of a byte array. Array constructors store the caller's array directly,
 * so later changes to it show through.
 */
class RpsOption
{
  byte type;
  byte[] data;
  int offset;
  int length;

  public RpsOption()
  {
    // Untyped (-1), with a fresh 2048-byte buffer whose whole length counts as used.
    this((byte)-1, new byte[2048], 0, 2048);
  }

  public RpsOption(byte[] paramArrayOfByte)
  {
    this((byte)-1, paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  public RpsOption(byte paramByte, byte[] paramArrayOfByte)
  {
    this(paramByte, paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  public RpsOption(byte paramType, byte paramValue)
  {
    this.type = paramType;
    this.data = new byte[1];
    this.data[0] = paramValue;
    this.offset = 0;
    this.length = 1;
  }

  public RpsOption(byte paramByte, boolean paramBoolean)
  {
    this.type = paramByte;
    this.data = new byte[1];
    this.data[0] = (paramBoolean ? (byte)1 : (byte)0);
    this.offset = 0;
    this.length = 1;
  }

  public RpsOption(byte paramByte, short paramShort)
  {
    this.type = paramByte;
    this.data = SizeFormatter2.shortToBytes(paramShort);
    this.offset = 0;
    this.length = this.data.length;
  }

  public RpsOption(byte paramByte, long paramLong)
  {
    this.type = paramByte;
    this.data = SizeFormatter2.longToBytes(paramLong);
    this.offset = 0;
    this.length = this.data.length;
  }

  public RpsOption(byte paramByte, String paramString)
  {
    this.type = paramByte;
    try
    {
      // Encodes as UTF-8, falling back to the platform charset if UTF-8 is unsupported.
      this.data = paramString.getBytes("UTF8");
    }
    catch(UnsupportedEncodingException localUnsupportedEncodingException)
    {
      this.data = paramString.getBytes();
    }
    this.offset = 0;
    this.length = this.data.length;
  }

  public RpsOption(byte paramByte, byte[] paramArrayOfByte, int paramOffset, int paramLength)
  {
    this.type = paramByte;
    this.data = paramArrayOfByte;
    this.offset = paramOffset;
    this.length = paramLength;
  }

  /**
   * Keeps the buffer for reuse; only the type and the slice bounds are reset.
   */
  public final void clear()
  {
    this.type = -1;
    this.offset = 0;
    this.length = 0;
  }

  public final String asString()
  {
    // A null buffer, or an offset or length of -1, yields "" instead of an exception.
    if ((this.data == null) || (this.offset == -1) || (this.length == -1))
    {
      return "";
    }

    try
    {
      return new String(this.data, this.offset, this.length, "UTF8");
    }
    catch(UnsupportedEncodingException localUnsupportedEncodingException)
    {
    }
    return new String(this.data, this.offset, this.length);
  }
}
