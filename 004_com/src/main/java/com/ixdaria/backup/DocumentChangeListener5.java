package com.ixdaria.backup;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *  A simple document change listener to handle
 *  Document events and then update internal state.
 */
class DocumentChangeListener5
    implements DocumentListener {
  private final ActionPanel panel;
  /**
   * Constructor for this class.
   */
  DocumentChangeListener5( ActionPanel panel) {
    this.panel = panel;
  }


  public final void insertUpdate( DocumentEvent e) {
    ActionPanel.setChanged( panel, true);
  }


  public final void removeUpdate( DocumentEvent e) {
    ActionPanel.setChanged( panel, true);
  }


  public final void changedUpdate( DocumentEvent e) {
    ActionPanel.setChanged( panel, true);
  }
}
