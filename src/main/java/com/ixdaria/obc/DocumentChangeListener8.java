package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Passes edits of the name in a <code>FilterListPanel</code>'s combo editor to the panel while its
 * flag is set, as its item listener does.
 */
class DocumentChangeListener8 implements DocumentListener
{
  private final FilterListPanel owner;

  DocumentChangeListener8(FilterListPanel owner)
  {
    this.owner = owner;
  }

  public final void insertUpdate(DocumentEvent e)
  {
    if (owner.ignoreEvents)
    {
      FilterListPanel.dispatchNameEdited(owner, e);
    }
  }

  public final void removeUpdate(DocumentEvent e)
  {
    if (owner.ignoreEvents)
    {
      FilterListPanel.dispatchNameEdited(owner, e);
    }
  }

  public final void changedUpdate(DocumentEvent e)
  {
  }
}
