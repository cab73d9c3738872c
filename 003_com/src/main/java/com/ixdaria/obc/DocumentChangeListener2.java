package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Forwards text insertions and removals to the owning panel.
 */
class DocumentChangeListener2 implements DocumentListener
{

  // ===============================================================================================
  // = Fields ======================================================================================
  // ===============================================================================================

  private final OracleLoginPanel owner;  // outer instance

  // ===============================================================================================
  // = Lifecycle ===================================================================================
  // ===============================================================================================

  /**
   * Constructor.
   *
   * @param owner The login panel instance
   */
  DocumentChangeListener2 (OracleLoginPanel owner)
  {
    this.owner = owner;
  }

  // ===============================================================================================
  // = Methods =====================================================================================
  // ===============================================================================================

  /**
   * Called by Swing when text is inserted.
   */
  public final void insertUpdate(DocumentEvent e)
  {
    // Insertions are forwarded only while the owner's suppressEvents flag is true. At other times
    // they are dropped.
    if(owner.suppressEvents)
    {
      owner.onPasswordChanged(e);
    }
  }

  /**
   * Not used.
   */
  public final void changedUpdate(DocumentEvent e) {}

  /**
   * Called by Swing when text is removed.
   */
  public final void removeUpdate(DocumentEvent e)
  {
    // Removals follow the same rule as insertions: they are forwarded only while suppressEvents is
    // true.
    if(owner.suppressEvents)
    {
      owner.onPasswordChanged(e);
    }
  }

}
