package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentUpdateListener implements DocumentListener
{
  private final ValidatedPanel owner;

  DocumentUpdateListener(ValidatedPanel paramValidatedPanel)
  {
      owner = paramValidatedPanel;
  }

  public final void insertUpdate(DocumentEvent paramDocumentEvent)
  {
      if (owner.valid)
          owner.refreshValid();
  }

  public final void removeUpdate(DocumentEvent paramDocumentEvent)
  {
      if (owner.valid)
          owner.refreshValid();
  }

  public final void changedUpdate(DocumentEvent paramDocumentEvent)
  {
      if (owner.valid)
          owner.refreshValid();
  }
}
