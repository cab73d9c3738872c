/*
 * Swing file-chooser filter that shows directories, so the user can browse, and files named
 * notes.ini in any letter case.
 */
package com.ixdaria.obc;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class NotesIniFileFilter
  extends FileFilter
{
  public final boolean accept(File aFile)
  {
    if (aFile == null)
      return false;

    return aFile.isDirectory() || "notes.ini".equals(aFile.getName().toLowerCase());
  }

  public final String getDescription()
  {
    return "notes.ini";
  }

}
