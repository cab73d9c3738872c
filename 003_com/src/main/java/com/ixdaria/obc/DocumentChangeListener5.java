/*
 * Forwards text inserts and removals to ExtensionFilterPanel.extensionEditedFor, but only while
 * the owning panel's listening flag is set; attribute changes are ignored.
 */
package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener5 implements DocumentListener
{
  private final ExtensionFilterPanel owner;
  
  DocumentChangeListener5(ExtensionFilterPanel panel)
  {
    owner = panel;
  }
  
  public final void insertUpdate(DocumentEvent e)
  {
    if (owner.listening)
      ExtensionFilterPanel.extensionEditedFor(owner, e);
  }
  
  public final void removeUpdate(DocumentEvent e)
  {
    if (owner.listening)
      ExtensionFilterPanel.extensionEditedFor(owner, e);
  }
  
  public final void changedUpdate(DocumentEvent e)
  {
  }
}
