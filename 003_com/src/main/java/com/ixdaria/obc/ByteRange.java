package com.ixdaria.obc;

/**
 * A range of bytes.
 */
public class ByteRange
{
  /*
   * The start position of the range
   */
  public long offset;

  /*
   * The length of the range
   */
  public long length;
}
