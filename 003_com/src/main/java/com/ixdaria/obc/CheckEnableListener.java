package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Enables the apply button of the search panel when an item state changes.
 */
class CheckEnableListener implements ItemListener
{

  // ===============================================================================================
  // = Fields ======================================================================================
  // ===============================================================================================

  private final SearchFilterPanel owner;  // outer instance

  // ===============================================================================================
  // = Lifecycle ===================================================================================
  // ===============================================================================================

  /**
   * Constructor.
   *
   * @param owner The search panel instance
   */
  CheckEnableListener(SearchFilterPanel owner)
  {
    this.owner = owner;
  }

  // ===============================================================================================
  // = Methods =====================================================================================
  // ===============================================================================================

  /**
   * Called when the item state changes.
   *
   * @param ie The item event that arrives
   */
  public final void itemStateChanged(ItemEvent ie)
  {
    // Every state change enables the button, whether selected or deselected. This listener never
    // disables it.
    owner.applyButton.setEnabled(true);
  }

}
