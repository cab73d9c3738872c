/*
 * ByteOutputBuffer preset with the flags true and false and a DelegatingProcessor wrapping a
 * DefaultProcessor.
 */
package com.ixdaria.obc;

public class DefaultByteOutputBuffer
    extends ByteOutputBuffer {

  public DefaultByteOutputBuffer() {
    super(true, false, new DelegatingProcessor(new DefaultProcessor()));
  }
}
