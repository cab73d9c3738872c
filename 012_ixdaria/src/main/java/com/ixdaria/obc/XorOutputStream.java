/*
 * Filter stream that XORs each byte with a one-byte key before passing it on.
 */
package com.ixdaria.obc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XorOutputStream
    extends FilterOutputStream {

  /**
   * Increases by one per byte and wraps past 0xFF to 0x00. It carries over across writes, so each
   * byte's result depends on how many bytes came before.
   */
  private byte key = (byte) 0xAA;

  public XorOutputStream(OutputStream out) {
    super(out);
  }

  public final void write(int b) throws IOException {
    byte[] bytes = new byte[1];
    bytes[0] = (byte) b;
    // A single byte takes the same path as arrays, so it also advances the key.
    write(bytes);
  }

  public final void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public final void write(byte[] b, int off, int len) throws IOException {
    // Works on a copy so that the caller's array is left unchanged.
    byte[] temp = new byte[len];
    System.arraycopy(b, off, temp, 0, len);
    xor(temp, 0, len);
    out.write(temp, 0, len);
  }

  private final void xor(byte[] b, int off, int len) {
    for (int i = off; (b != null) && (i < len) && (i < b.length); i++) {
      b[i] ^= key;
      key++;
    }
  }
}
