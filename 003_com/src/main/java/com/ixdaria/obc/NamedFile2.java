/*
 * Pairs a File with a name by passing both to LocalFileSource's constructor.
 */
package com.ixdaria.obc;

import java.io.File;

public class NamedFile2
    extends LocalFileSource {

  public NamedFile2(File file, String name) {
    super(file, name);
  }
}
