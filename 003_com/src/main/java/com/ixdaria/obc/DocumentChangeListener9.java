package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class is a listener that forwards text insertions in a document to the restore panel
 */
class DocumentChangeListener9 implements DocumentListener 
{
  private final RestorePanel panel;

  DocumentChangeListener9(RestorePanel panel)
  {
    this.panel = panel;
  }

  /**
   * Only insertions reach the restore panel; removals and attribute changes are ignored.
   */
  public final void insertUpdate(DocumentEvent event)
  {
    RestorePanel.dispatchDestinationChanged(panel, event);
  }

  public final void removeUpdate(DocumentEvent event)
  {
    ;
  }

  public final void changedUpdate(DocumentEvent event)
  {
    ;
  }
}
