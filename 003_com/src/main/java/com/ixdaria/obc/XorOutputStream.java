package com.ixdaria.obc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XorOutputStream extends FilterOutputStream
{
  private byte key = -86;

  public XorOutputStream(OutputStream paramOutputStream)
  {
    super(paramOutputStream);
  }

  public final void write(int paramInt)
    throws IOException
  {
    byte[] arrayOfByte = new byte[1];
    arrayOfByte[0] = ((byte)paramInt);
    write(arrayOfByte);
  }

  public final void write(byte[] paramArrayOfByte)
    throws IOException
  {
    write(paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  public final void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IOException
  {
    byte[] arrayOfByte = new byte[paramInt2 - paramInt1];
    System.arraycopy(paramArrayOfByte, paramInt1, arrayOfByte, 0, paramInt2 - paramInt1);
    xorBytes(arrayOfByte, 0, paramInt2 - paramInt1);
    this.out.write(arrayOfByte, 0, paramInt2 - paramInt1);
  }

  private final void xorBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    int i = paramInt1;
    while ((paramArrayOfByte != null) && (i < paramInt2) && (i < paramArrayOfByte.length))
    {
      paramArrayOfByte[i] = ((byte)(paramArrayOfByte[i] ^ this.key));
      this.key = ((byte)(this.key + 1));
      i++;
    }
  }
}
