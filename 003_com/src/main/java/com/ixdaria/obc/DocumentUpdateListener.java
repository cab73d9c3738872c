/*
 * Makes a ValidatedPanel recheck its validity on any insert, removal or attribute change in a
 * document, but only while the panel is currently marked valid.
 */
package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentUpdateListener implements DocumentListener
{
  private final ValidatedPanel owner;

  DocumentUpdateListener(ValidatedPanel panel)
  {
      owner = panel;
  }

  public final void insertUpdate(DocumentEvent e)
  {
      if (owner.valid)
          owner.refreshValid();
  }

  public final void removeUpdate(DocumentEvent e)
  {
      if (owner.valid)
          owner.refreshValid();
  }

  public final void changedUpdate(DocumentEvent e)
  {
      if (owner.valid)
          owner.refreshValid();
  }
}
