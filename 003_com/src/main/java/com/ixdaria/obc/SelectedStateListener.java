package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listens for item state changes and notifies the owner when an item becomes selected.
 */
class SelectedStateListener implements ItemListener
{

  // ===============================================================================================
  // = Fields ======================================================================================
  // ===============================================================================================

  private final FormField owner;  // outer instance

  // ===============================================================================================
  // = Lifecycle ===================================================================================
  // ===============================================================================================

  /**
   * Constructor.
   *
   * @param owner The field to notify
   */
  SelectedStateListener (FormField owner)
  {
    this.owner = owner;
  }

  // ===============================================================================================
  // = Public Methods ==============================================================================
  // ===============================================================================================

  /**
   * Notifies the owner when the item involved becomes selected.
   */
  public final void itemStateChanged(ItemEvent ie)
  {
    // Only SELECTED is forwarded. A DESELECTED event, such as the one fired for the item losing
    // selection in a group, is ignored, so the owner hears once per change.
    int state = ie.getStateChange();
    if (state == ItemEvent.SELECTED)
    {
      // The owner is notified on every transition to selected, including re-selection after a
      // deselect.
      owner.onItemSelected();
    }
  }

}
