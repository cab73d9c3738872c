/*
 * Item listener that ties a check box to the retention controls of a FileBackupOptionsPanel:
 * checking it turns retention off, and unchecking turns it back on.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckStateListener3 implements ItemListener {
  CheckStateListener3(FileBackupOptionsPanel panel) {
    this.owner = panel;
  }
  
  public final void itemStateChanged(ItemEvent event) {
    // State change 1 is ItemEvent.SELECTED; every other value re-enables retention.
    if (event.getStateChange() == 1) {
      FileBackupOptionsPanel.setRetentionEnabledFor(this.owner, false);
    } else {
      FileBackupOptionsPanel.setRetentionEnabledFor(this.owner, true);
    } 
  }
  
  private final FileBackupOptionsPanel owner;
}
