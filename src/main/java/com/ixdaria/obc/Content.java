package com.ixdaria.obc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Body of a request sent over a connection.
 */
interface Content {
  int getLength();

  void writeTo(OutputStream out) throws IOException;
}
