/*
 * Filter stream that XORs every written byte with a rolling one-byte key before passing it to the
 * wrapped stream.
 */
package com.ixdaria.obc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XorOutputStream extends FilterOutputStream
{
  /**
   * The key starts at -86 and rises by one for each byte written, wrapping within byte range. It
   * carries over between calls, so each output byte depends on how many bytes were written before
   * it.
   */
  private byte key = -86;

  public XorOutputStream(OutputStream out)
  {
    super(out);
  }

  public final void write(int b)
    throws IOException
  {
    byte[] bytes = new byte[1];
    bytes[0] = ((byte)b);
    write(bytes);
  }

  public final void write(byte[] buffer)
    throws IOException
  {
    write(buffer, 0, buffer.length);
  }

  /**
   * The third argument is treated as an exclusive end index. For example, start 2 and end 5 copies
   * three bytes, transforms the copy and writes it, leaving the caller's array unchanged.
   */
  public final void write(byte[] buffer, int start, int end)
    throws IOException
  {
    byte[] bytes = new byte[end - start];
    System.arraycopy(buffer, start, bytes, 0, end - start);
    xorBytes(bytes, 0, end - start);
    this.out.write(bytes, 0, end - start);
  }

  private final void xorBytes(byte[] buffer, int start, int end)
  {
    int i = start;
    while ((buffer != null) && (i < end) && (i < buffer.length))
    {
      // For example, a first byte of 0 becomes 0 ^ -86 = -86, and the next byte is XORed with -85.
      buffer[i] = ((byte)(buffer[i] ^ this.key));
      this.key = ((byte)(this.key + 1));
      i++;
    }
  }
}
