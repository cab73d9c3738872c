/*
 * Directory chooser that, when a directory is picked, stores the picked path after
 * FilterPanel.resolveMappedPath has converted it.
 */
package com.ixdaria.obc;

import java.awt.Component;

class FolderPickerAction extends DirectoryChooserPanel {
  
  private final FilterPanel owner;
  
  FolderPickerAction(FilterPanel owner, String initPath) {
    super(initPath);
    this.owner = owner;
  }
  
  protected final void selectDirectory(Component parent, String title, String path, int fileSelectionMode) {
    // Any exception from the dialog or the conversion leaves the current path unchanged.
    try {
      path = showDirectoryDialog(parent, title, path, fileSelectionMode).getAbsolutePath();
      setPath(FilterPanel.resolveMappedPath(path));
    }
    catch (Exception e) {
      // ignore exception
    }
  }
  
}
