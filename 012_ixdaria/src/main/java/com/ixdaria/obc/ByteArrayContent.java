/*
 * Wraps a byte array as Content for a connection, reporting its length and writing the whole array
 * to a stream in one call.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.io.OutputStream;

class ByteArrayContent implements Content {

  private final BaseConnection owner;

  byte[] bytes = null;

  /**
   * construct a content object.
   * 
   * @param owner  owner connection
   */
  public ByteArrayContent(final BaseConnection owner, final byte[] bytes) {
    this.owner = owner;
    this.bytes = bytes;
  }

  public final String getContentType() {
    return "1";
  }

  public final int getLength() {
    // A null array counts as empty, so the length is 0.
    return (bytes == null) ? 0 : bytes.length;
  }

  public final void writeTo(final java.io.OutputStream out) throws IOException {
    // Null bytes or a null stream make this a silent no-op, not an error.
    if (bytes == null || out == null) { // no content to write
      return;
    } else {
      out.write(bytes);
    }
  }
}
