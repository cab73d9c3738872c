package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Updates the OK button of a <code>PatternDialog</code> as its pattern field is edited.
 */
class DocumentChangeListener10 implements DocumentListener
{
  private final PatternDialog owner;

  DocumentChangeListener10(PatternDialog owner)
  {
    this.owner = owner;
  }

  public final void insertUpdate(DocumentEvent e)
  {
    owner.updateOkState();
  }

  public final void removeUpdate(DocumentEvent e)
  {
    owner.updateOkState();
  }

  public final void changedUpdate(DocumentEvent e)
  {
  }
}
