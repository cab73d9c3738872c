/*
 * A LocalFileSource that adds no behaviour and passes its file and string straight to the base
 * constructor.
 */
package com.ixdaria.obc;

import java.io.File;

public class FileNode2 extends LocalFileSource
{
  public FileNode2(File paramFile, String paramString)
  {
    super(paramFile, paramString);
  }
}
