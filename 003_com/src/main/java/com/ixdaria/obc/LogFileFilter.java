/*
 * Accepts plain files named log*.alf, such as "log12.alf", and rejects directories and names like
 * "log12.txt".
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.FileFilter;

public class LogFileFilter
  implements FileFilter
{
  public final boolean accept(File file)
  {
    if (file.isDirectory()) {
      return false;
    }
    return (file.getName().startsWith("log")) && (file.getName().endsWith(".alf"));
  }
}
