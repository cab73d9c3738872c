/*
 * File chooser that accepts a selection only when the selected file exists, and otherwise shows an
 * info dialog with its path.
 */
package com.ixdaria.obc;

import java.io.File;

import javax.swing.JFileChooser;

class ExistingFileChooser2 extends JFileChooser {
  public final void approveSelection() {
    File file = getSelectedFile();
    if (file.exists()) {
      super.approveSelection();
    } else {
      ActionHandler4.showInfoDialog(this, (new StringBuffer()).append("File not found! - ").append(file.getPath()).toString());
    } 
  }
}
