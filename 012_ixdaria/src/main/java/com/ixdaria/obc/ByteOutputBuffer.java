package com.ixdaria.obc;

import java.io.ByteArrayOutputStream;

/**
 * <b>Class implemented to hold bytes for a downstream processor.</b>
 *
 */
public class ByteOutputBuffer extends BaseCipher {
  private Processor sink;

  private boolean hasHeader = false;

  private boolean hasFooter = false;

  private ByteArrayOutputStream buffer;

  /**
   * Construct a new buffer for the specified sink.
   *
   * @param sink The downstream sink
   */
  public ByteOutputBuffer(Processor sink) {
    this.buffer = new ByteArrayOutputStream();

    this.sink = sink;
  }

  /**
   * Construct a new buffer for the specified sink.
   *
   * @param hasHeader The flag for a header
   * @param hasFooter The flag for a footer
   * @param sink The downstream sink
   */
  public ByteOutputBuffer(boolean hasHeader, boolean hasFooter, Processor sink) {
    this.hasHeader = hasHeader;

    this.hasFooter = hasFooter;

    this.buffer = new ByteArrayOutputStream();

    this.sink = sink;
  }

}
