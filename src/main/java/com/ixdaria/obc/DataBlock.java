package com.ixdaria.obc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A block of data that knows its size and writes itself to a stream.
 */
public interface DataBlock {
  int getSize();

  void writeTo(OutputStream out) throws IOException;
}
