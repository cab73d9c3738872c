/*
 * Forwards every change to the watched document (insert, remove or attribute change) to
 * InputForm.onInputChanged for the owning form, so all edits get the same handling.
 */
package com.ixdaria.backup;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener3
  implements DocumentListener
{
  private final InputForm owner;
  
  DocumentChangeListener3(InputForm owner)
  {
    this.owner = owner;
  }
  
  public final void insertUpdate(DocumentEvent event)
  {
    InputForm.onInputChanged(this.owner);
  }
  
  public final void removeUpdate(DocumentEvent event)
  {
    InputForm.onInputChanged(this.owner);
  }
  
  public final void changedUpdate(DocumentEvent event)
  {
    InputForm.onInputChanged(this.owner);
  }
}
