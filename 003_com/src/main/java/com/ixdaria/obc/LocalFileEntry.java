/*
 * Local file source subtype that passes a file and name to its superclass.
 */
package com.ixdaria.obc;

import java.io.File;

public class LocalFileEntry extends LocalFileSource {
  public LocalFileEntry(File f, String name) {
    super(f, name);
  }
}
